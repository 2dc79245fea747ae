/*
 * Runs the app's VPN as an Android VpnService: it builds a tun interface from a server-sent
 * VPNClientConfig, passes the config and the tun fd to NativeVPNInterface, and watches the tunnel
 * until it is stopped. onStartCommand reads the config and calls connectVpn, which establishes the
 * tun and starts the native proxy on an XAsyncTask; only when the proxy starts is the config
 * published to VPNCoreConfig and the tunnel and network monitors started. A generation-counted
 * background loop polls tunnel health and triggers reconnectVpn, which fetches a fresh config with
 * backoff and calls connectVpn again while the old tun stays open. Explicit disconnects, all
 * failure branches, onTimeout and onDestroy all end in disconnectVpn, and the UI learns the
 * outcome through in-process local broadcasts.
 */
package com.dalvedor.vpn.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvedor.base.async.XAsyncTask;
import com.dalvedor.base.util.XLog;
import com.dalvedor.vpn.core.api.VPNServiceApi;
import com.dalvedor.vpn.core.bean.BaseRespBean;
import com.dalvedor.vpn.core.bean.VPNClientConfig;
import com.dalvedor.vpn.core.jni.NativeVPNInterface;
import com.dalvedor.vpn.core.split.ExcludedAppsManager;
import com.dalvedor.vpn.core.split.SplitRoutesManager;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import retrofit2.adapter.rxjava2.RetrofitManager;

/**
 * Owns the tun descriptor, the native proxy lifetime and three async tasks; connect, reconnect and
 * disconnect all mutate the same fields, so their order matters more than any single call.
 */
public class GarteRixService extends VpnService {
    public static final String TAG = "GarteRixService";

    public static final String ACTION_APPLY_EXCLUDED_APPS = "com.dalvedor.vpn.core.ACTION_APPLY_EXCLUDED_APPS";
    public static final String ACTION_VPN_CONNECT = "com.dalvedor.vpn.core.ACTION_CONNECT";
    public static final String ACTION_VPN_DISCONNECT = "com.dalvedor.vpn.core.ACTION_DISCONNECT";
    public static final String ACTION_VPN_CONNECTED = "com.dalvedor.vpn.core.ACTION_VPN_CONNECTED";
    public static final String ACTION_VPN_STOPPED = "com.dalvedor.vpn.core.ACTION_VPN_STOPPED";
    public static final String ACTION_VPN_CONNECT_FAILED = "com.dalvedor.vpn.core.ACTION_VPN_CONNECT_FAILED";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";
    public static final String EXTRA_ERROR_CODE = "error_code";

    // Standardized error codes sent alongside ACTION_VPN_CONNECT_FAILED.
    public static final String ERROR_CODE_UPGRADE_REQUIRED = "APP_UPGRADE_REQUIRED";
    public static final String ERROR_CODE_LOGIN_REQUIRED = "LOGIN_REQUIRED";
    public static final String ERROR_CODE_PERMISSION_DENIED = "VPN_PERMISSION_DENIED";
    public static final int STATUS_UPGRADE_REQUIRED = 426;
    public static final int STATUS_LOGIN_REQUIRED = 10020;

    private static final int STATUS_OK = 200;

    /**
     * MTU handed to the builder in connectVpn; the native side reads packets from a tun configured
     * with this size.
     */
    private static final int VPN_MTU = 1360;
    /**
     * Inclusive bounds on the server's prefix length: connectVpn accepts 16 and 30 and rejects 15
     * or 31 with a failure broadcast and a disconnect.
     */
    private static final int MIN_PREFIX_LENGTH = 16;
    private static final int MAX_PREFIX_LENGTH = 30;
    /**
     * Longest wait between tunnel checks; stopTunnelMonitor can wake the loop sooner through
     * notifyAll.
     */
    private static final long TUNNEL_CHECK_INTERVAL_MS = 5000L;
    /**
     * Result codes from tunnelMonitorLoop: TUNNEL_LOST makes the success callback start a
     * reconnect, TUNNEL_MONITOR_STOPPED does nothing.
     */
    private static final int TUNNEL_MONITOR_STOPPED = 0;
    private static final int TUNNEL_LOST = 1;
    // Delays (seconds) before each attempt to fetch a new VPN config on reconnect.
    // The first attempt runs immediately; the rest back off.
    private static final int[] RECONNECT_DELAYS_SECONDS = {0, 5, 10, 20};

    /**
     * Set by disconnectVpn and not reset anywhere in this class; onDestroy reads it to skip a
     * second teardown.
     */
    private boolean isVpnStopped = false;

    private NetworkMonitor networkMonitor;

    /**
     * The current tun interface from builder.establish(); connectVpn replaces it, disconnectVpn
     * closes it, and a successful reconnect closes the previous one.
     */
    private ParcelFileDescriptor fileDescriptor;
    private NotificationManager notificationManager;

    /**
     * Runs startNativeProxy; cancelled before a reconnect or disconnect so a late result cannot
     * act on a torn-down session.
     */
    private XAsyncTask<Integer> connectTask;
    private XAsyncTask<Integer> tunnelMonitorTask;
    /**
     * Non-null while a reconnect is in flight; reconnectVpn and applyExcludedApps use that as
     * their "already reconnecting" check.
     */
    private XAsyncTask<VPNClientConfig> reconnectTask;
    /**
     * Every start or stop of the monitor increments this; a loop keeps running only while the
     * value it captured is still current. It is volatile because the loop reads it while start and
     * stop change it from their own callers.
     */
    private volatile long tunnelMonitorGeneration = 0;
    /**
     * Used only for wait/notifyAll, so a stop can wake a sleeping monitor loop at once.
     */
    private final Object tunnelMonitorLock = new Object();
    /**
     * Picks the RECONNECTING instead of CONNECTING notification in connectVpn; set by reconnectVpn
     * and cleared when the proxy starts or the reconnect fails.
     */
    private boolean reconnecting;

    /**
     * The config connectVpn reads; VPNCoreConfig receives a copy only after the native proxy has
     * started.
     */
    VPNClientConfig vpnClientConfig = null;

    public static void sendVPNConnectedLocalBroadcast(Context context) {
        Intent intent = new Intent(ACTION_VPN_CONNECTED);
        sendLocalBroadcast(context, intent);
        XLog.d(TAG, "VPN connected local broadcast sent");
    }

    /**
     * Send VPN connection failed local broadcast.
     *
     * @param context      Context for sending the broadcast
     * @param errorMessage Human-readable English error message
     */
    public static void sendVPNConnectionFailedLocalBroadcast(Context context, String errorMessage) {
        sendVPNConnectionFailedLocalBroadcast(context, errorMessage, null);
    }

    /**
     * Send VPN connection failed local broadcast with an optional standardized
     * error code.
     *
     * @param context      Context for sending the broadcast
     * @param errorMessage Human-readable English fallback message
     * @param errorCode    Standardized error code (see ERROR_CODE_*), or null
     */
    public static void sendVPNConnectionFailedLocalBroadcast(Context context, String errorMessage, String errorCode) {
        Intent intent = new Intent(ACTION_VPN_CONNECT_FAILED);
        // A null message becomes "Unknown error" in the extra, while the log line below still
        // prints the original null.
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage != null ? errorMessage : "Unknown error");
        // When no code is given the extra is left out, so receivers must treat a missing
        // EXTRA_ERROR_CODE as a generic failure.
        if (errorCode != null) {
            intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        }
        sendLocalBroadcast(context, intent);
        XLog.d(TAG, "VPN connection failed local broadcast sent: " + errorMessage);
    }

    public static void sendVPNStoppedLocalBroadcast(Context context) {
        Intent intent = new Intent(ACTION_VPN_STOPPED);
        sendLocalBroadcast(context, intent);
        XLog.d(TAG, "VPN stopped local broadcast sent");
    }

    private static void sendLocalBroadcast(Context context, Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        XLog.d(TAG, "start");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // 初始化 NetworkMonitor
        networkMonitor = new NetworkMonitor(this);
        // The listener only asks the native side for an immediate heartbeat; reconnect decisions
        // come from the tunnel monitor loop.
        networkMonitor.setOnIpChangeListener(new NetworkMonitor.OnIpChangeListener() {
            @Override
            public void onIpChanged(String oldIp, String newIp) {
                // IP 变化时请求 native 立即发送心跳
                XLog.i(TAG, "onIpChanged: " + oldIp + " -> " + newIp + ", request native heartbeat");
                NativeVPNInterface.sendHeartbeatNow();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        XLog.d(TAG, "onStartCommand");
        // Disconnect returns START_NOT_STICKY so the system does not recreate the service after
        // the user stopped it.
        if (intent != null && TextUtils.equals(intent.getAction(), ACTION_VPN_DISCONNECT)) {
            disconnectVpn();
            return START_NOT_STICKY;
        }

        // The excluded-apps list is fixed into the tun at establish time, so this action leads to
        // a rebuild, not an in-place update.
        if (intent != null && TextUtils.equals(intent.getAction(), ACTION_APPLY_EXCLUDED_APPS)) {
            applyExcludedApps();
            return START_STICKY;
        }

        if (intent == null) {
            // A sticky restart delivers no intent, so there is no config to read.
            vpnClientConfig = null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the typed getSerializableExtra is used; older releases use the untyped
            // form and a cast.
            vpnClientConfig = intent.getSerializableExtra("vpn_config", VPNClientConfig.class);
        } else {
            vpnClientConfig = (VPNClientConfig) intent.getSerializableExtra("vpn_config");
        }
        // With no config (including a sticky restart) only a toast is shown; no tunnel is built
        // and START_STICKY is still returned.
        if (vpnClientConfig != null) {
            XLog.d(TAG, "VPN Config is : " + vpnClientConfig);
            connectVpn();
        } else {
            Toast.makeText(getApplicationContext(), "No vpn config, cannot start.", Toast.LENGTH_LONG).show();
        }
        return START_STICKY;
    }

    private void disconnectVpn() {
        XLog.i(TAG, "disconnectVpn: start");
        // Set first so an onDestroy triggered by stopSelf below does not run this teardown a
        // second time.
        isVpnStopped = true;
        // Tell server to release the session before tearing down the tunnel.
        notifyServerDisconnect();
        try {
            // 停止网络监控
            if (networkMonitor != null) {
                networkMonitor.stopMonitoring();
            }
            // The connect task, monitor and reconnect task are cancelled before the native proxy
            // stops, so none of their callbacks act on a proxy that is gone.
            if (connectTask != null) {
                connectTask.cancel();
                connectTask = null;
            }
            stopTunnelMonitor();
            cancelReconnect();
            stopFloatingWindow();
            NativeVPNInterface.stopNativeProxy();
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
            // Clearing the published config and connect time makes the next connect start fresh: a
            // later connect sets connectedAtMillis again because it is 0.
            VPNCoreConfig.setVPNClientConfig(null);
            VPNCoreConfig.getInstance().setConnectedAtMillis(0L);
            VPNCoreConfig.getInstance().setReconnecting(false);
            sendVPNStoppedLocalBroadcast(this);
            // 先摘掉前台和通知，再执行 stopSelf。
            stopForeground(true);
            stopSelf();
        } catch (Exception e) {
            XLog.e(TAG, "disconnectVpn: error", e);
        }
        XLog.i(TAG, "disconnectVpn: done");
    }

    /**
     * 前台服务运行时长到达系统限制时回调，主动断开 VPN 并停止服务。
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        XLog.w(TAG, "onTimeout: foreground service time limit reached, disconnect, startId=" + startId + ", fgsType=" + fgsType);
        // Goes through the same teardown as a user disconnect, so the server is told and
        // ACTION_VPN_STOPPED is broadcast.
        disconnectVpn();
    }

    @Override
    public void onDestroy() {
        XLog.i(TAG, "onDestroy: cancel tunnel monitor and reconnect tasks");
        // Revoked by the system (onRevoke stops the service) or stopped without ACTION_DISCONNECT:
        // the tun, native proxy and network monitor are released as a disconnect releases them.
        if (!isVpnStopped) {
            disconnectVpn();
        }
        stopTunnelMonitor();
        cancelReconnect();
        if (connectTask != null) {
            connectTask.cancel();
            connectTask = null;
        }
        super.onDestroy();
    }

    /**
     * Best-effort: notify the server that this session is disconnecting.
     * A failure here is only logged; the server cleans up on heartbeat timeout.
     */
    private void notifyServerDisconnect() {
        VPNClientConfig config = VPNCoreConfig.getInstance().getVPNClientConfig();
        // The published config exists only after the native proxy started, so a session that never
        // connected, or one mid-reconnect, sends no disconnect request.
        if (config == null || TextUtils.isEmpty(config.getSessionId())) {
            XLog.i(TAG, "notifyServerDisconnect: skip, VPN not connected (no sessionId)");
            return;
        }
        final String sessionId = config.getSessionId();
        XLog.i(TAG, "notifyServerDisconnect: start, sessionId=" + sessionId);
        // The request runs on its own task and its result is only logged; disconnectVpn carries on
        // without waiting for it.
        XAsyncTask.create(() -> {
                    VPNServiceApi api = RetrofitManager.INSTANCE.create(VPNServiceApi.class);
                    return api.disconnect(sessionId).blockingFirst();
                })
                .onSuccess(data -> XLog.i(TAG, "notifyServerDisconnect: done, sessionId=" + sessionId
                        + ", result=" + (data != null ? data.getData() : "null")))
                .onFailed(throwable -> XLog.w(TAG, "notifyServerDisconnect: failed, sessionId=" + sessionId
                        + ", server will clean up on heartbeat timeout: " + throwable.getMessage()))
                .start();
    }

    private void startFloatingWindow() {
        try {
            Intent serviceIntent = new Intent(this, FloatingWindowService.class);
            serviceIntent.setAction("START_UPDATE");
            startService(serviceIntent);
            XLog.d(TAG, "Floating window service started");
        } catch (Exception e) {
            XLog.e(TAG, "Error starting floating window service", e);
        }
    }

    private void stopFloatingWindow() {
        try {
            Intent serviceIntent = new Intent(this, FloatingWindowService.class);
            serviceIntent.setAction("STOP_UPDATE");
            stopService(serviceIntent);
            XLog.d(TAG, "Floating window service stopped");
        } catch (Exception e) {
            XLog.e(TAG, "Error stopping floating window service", e);
        }
    }

    /**
     * 以 systemExempted 类型提升为前台服务；系统不允许时退化为 dataSync 类型。
     */
    private void startForegroundForVpn(Notification notification) {
        // Below API 34 the service type is not passed and the two-argument startForeground is
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(VPNNotificationManager.NOTIFICATION_ID, notification);
            XLog.i(TAG, "startForegroundForVpn: done, no type (sdk=" + Build.VERSION.SDK_INT + ")");
            return;
        }
        try {
            startForeground(VPNNotificationManager.NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            XLog.i(TAG, "startForegroundForVpn: done, type=systemExempted");
        } catch (RuntimeException e) {
            XLog.w(TAG, "startForegroundForVpn: systemExempted not allowed, fall back to dataSync", e);
            startForeground(VPNNotificationManager.NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            XLog.i(TAG, "startForegroundForVpn: done, type=dataSync");
        }
    }

    public void connectVpn() {
        // Foreground promotion comes first, so the failure branches below can always call
        // disconnectVpn, which calls stopForeground.
        startForegroundForVpn(VPNNotificationManager.build(this, reconnecting
                ? VPNNotificationManager.STATE_RECONNECTING : VPNNotificationManager.STATE_CONNECTING));

        Builder builder = new Builder();

        // Virtual IP, prefix length and DNS server all come from the server config;
        // there is no client-side fallback.
        String dnsServer = vpnClientConfig.getDnsServer();
        // A null, empty or whitespace-only DNS value such as " " fails the connect, as there is no
        // default server.
        if (dnsServer == null || dnsServer.trim().isEmpty()) {
            XLog.e(TAG, "connectVpn: dnsServer not provided by server");
            sendVPNConnectionFailedLocalBroadcast(this, "Invalid VPN config: dnsServer missing");
            disconnectVpn();
            return;
        }
        dnsServer = dnsServer.trim();
        int prefixLength = vpnClientConfig.getPrefixLength();
        // For example a prefix of 24 passes, while 8 or 32 stop the connect before anything is
        // established.
        if (prefixLength < MIN_PREFIX_LENGTH || prefixLength > MAX_PREFIX_LENGTH) {
            XLog.e(TAG, "connectVpn: invalid prefixLength from server: " + prefixLength);
            sendVPNConnectionFailedLocalBroadcast(this, "Invalid VPN config: prefixLength=" + prefixLength);
            disconnectVpn();
            return;
        }

        XLog.i(TAG, "connectVpn: network params resolved, proxyIP=" + vpnClientConfig.getProxyIP()
                + "/" + prefixLength + ", dnsServer=" + dnsServer);

        // The same address and prefix are passed to SplitRoutesManager in addVpnRoutes, so the
        // routes are computed for this subnet.
        builder.addAddress(vpnClientConfig.getProxyIP(), prefixLength);
        addVpnRoutes(builder);
        builder.addDnsServer(dnsServer);
        builder.setSession(VPNNotificationManager.appName(this));
        builder.setMtu(VPN_MTU);

        XLog.i(TAG, "connectVpn: builder configured, proxyIP=" + vpnClientConfig.getProxyIP()
                + ", mtu=" + VPN_MTU);

        // Blocking mode makes reads on the tun fd wait for packets; the native packet handler is
        // given this fd.
        builder.setBlocking(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false);
        }

        // 将本应用加入排除列表，避免VPN自身流量回环
        try {
            // Keeps the app's own traffic, including its server API calls, outside the tunnel;
            // addExcludedApps skips this package so it is not added twice.
            builder.addDisallowedApplication(getPackageName());
            XLog.i(TAG, "connectVpn: global mode, excluded self package=" + getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            XLog.w(TAG, "connectVpn: exclude self package failed, all apps routed", e);
        }

        addExcludedApps(builder);

        try {
            // establish() returns null when the app is not prepared for VPN or its permission was
            // revoked; the exceptions are turned into the same null result.
            fileDescriptor = builder.establish();
        } catch (IllegalStateException | SecurityException | IllegalArgumentException e) {
            XLog.e(TAG, "connectVpn: establish threw, treat as connection failure", e);
            fileDescriptor = null;
        }
        if (fileDescriptor == null) {
            XLog.e(TAG, "establish vpn failed.");
            // Without an established tun interface there is no VPN tunnel.
            sendVPNConnectionFailedLocalBroadcast(this, "Failed to establish VPN connection");
            disconnectVpn();
            return;
        }

        // Push config to native; on failure close the tun and report the error.
        int initCode = NativeVPNInterface.initVPNConfig(vpnClientConfig);
        // Any non-zero code is a failure; the tun is closed here and fileDescriptor set to null so
        // disconnectVpn does not close it again.
        if (initCode != 0) {
            XLog.e(TAG, "connectVpn: initVPNConfig failed, ret=" + initCode
                    + ", sessionId=" + vpnClientConfig.getSessionId());
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                XLog.w(TAG, "connectVpn: close tun fd failed", e);
            }
            fileDescriptor = null;
            sendVPNConnectionFailedLocalBroadcast(this, "Invalid VPN config: initVPNConfig failed");
            disconnectVpn();
            return;
        }
        XLog.i(TAG, "connectVpn: native config initialized, sessionId=" + vpnClientConfig.getSessionId());

        // The fd number is read now, so the success callback hands the native handler this
        // interface even if fileDescriptor changes later.
        int fd = fileDescriptor.getFd();
        connectTask = XAsyncTask.create(NativeVPNInterface::startNativeProxy)
                .onSuccess((code) -> {
                    // A positive code is taken as the proxy's socket; protect() exempts that
                    // socket from the VPN, so the proxy's own upstream traffic does not loop back
                    // into the tun.
                    if (code > 0) {
                        // 保护 fd
                        protect(code);
                        // 开始处理
                        NativeVPNInterface.startPacketHandle(fd);
                        // Publishing here marks the session as connected: notifyServerDisconnect
                        // and applyExcludedApps only act once this config is set.
                        VPNCoreConfig.setVPNClientConfig(vpnClientConfig);
                        startTunnelMonitor();

                        // 启动网络IP变化监听
                        if (networkMonitor != null) {
                            networkMonitor.startMonitoring();
                            XLog.d(TAG, "Network monitoring started");
                        }

                        startFloatingWindow();
                        reconnecting = false;
                        VPNCoreConfig.getInstance().setReconnecting(false);
                        VPNCoreConfig config = VPNCoreConfig.getInstance();
                        // Reconnects leave connectedAtMillis alone, so after a reconnect ten
                        // minutes in, the shown connection time still counts from the first
                        // connect.
                        if (config.getConnectedAtMillis() == 0L) {
                            config.setConnectedAtMillis(System.currentTimeMillis());
                        }
                        VPNNotificationManager.update(this, VPNNotificationManager.STATE_CONNECTED);
                        sendVPNConnectedLocalBroadcast(this);
                    } else {
                        XLog.e(TAG, "start proxy failed.");
                        sendVPNConnectionFailedLocalBroadcast(this, "Failed to start native proxy");
                        disconnectVpn();
                    }
                }).onFailed(throwable -> {
                    XLog.e(TAG, "start proxy error: " + throwable.getMessage());
                    sendVPNConnectionFailedLocalBroadcast(this, throwable.getMessage());
                    disconnectVpn();
                }).start();
    }

    private void addVpnRoutes(Builder builder) {
        // Each pair is an address and a prefix length, added as one route; the count logged is the
        // number of routes passed to the builder.
        List<Pair<String, Integer>> routes = SplitRoutesManager.vpnRoutes(
                this,
                vpnClientConfig.getProxyIP(),
                vpnClientConfig.getPrefixLength()
        );
        XLog.i(TAG, "addVpnRoutes: start, count=" + routes.size());
        for (Pair<String, Integer> route : routes) {
            builder.addRoute(route.getFirst(), route.getSecond());
        }
        XLog.i(TAG, "addVpnRoutes: done, count=" + routes.size());
    }

    private void addExcludedApps(Builder builder) {
        // The effective set already reflects the user's choices; for example with 5 packages, one
        // being this app and one not installed, the log shows excluded=3/5.
        Set<String> packages = ExcludedAppsManager.getEffectiveExcludedPackages(this);
        XLog.i(TAG, "addExcludedApps: start, count=" + packages.size()
                + ", allThroughVpn=" + ExcludedAppsManager.isAllThroughVpn(this));
        int excludedCount = 0;
        for (String packageName : packages) {
            // This app was already excluded in connectVpn, so it is skipped here.
            if (TextUtils.equals(packageName, getPackageName())) {
                continue;
            }
            try {
                builder.addDisallowedApplication(packageName);
                excludedCount++;
                XLog.d(TAG, "addExcludedApps: excluded pkg=" + packageName);
            } catch (PackageManager.NameNotFoundException e) {
                XLog.w(TAG, "addExcludedApps: package not installed, skip pkg=" + packageName);
            }
        }
        XLog.i(TAG, "addExcludedApps: done, excluded=" + excludedCount + "/" + packages.size());
    }

    private void applyExcludedApps() {
        XLog.i(TAG, "applyExcludedApps: start");
        // A pending reconnect ends in connectVpn, which reads the list again through
        // addExcludedApps, so nothing more is needed.
        if (reconnectTask != null) {
            XLog.i(TAG, "applyExcludedApps: reconnect in progress, new list applies when tun is rebuilt");
            return;
        }
        VPNClientConfig config = VPNCoreConfig.getInstance().getVPNClientConfig();
        // Without a published config or an open tun the list is simply read at the next connect.
        if (config == null || fileDescriptor == null) {
            XLog.i(TAG, "applyExcludedApps: VPN not connected, new list applies on next connect");
            return;
        }
        // Passing the current session id makes the reconnect release it on the server before
        // asking for a new one; the tunnel-loss path passes null.
        reconnectVpn("apply excluded apps", config.getSessionId());
        XLog.i(TAG, "applyExcludedApps: done, reconnecting");
    }

    private void startTunnelMonitor() {
        // Stopping first retires any running loop; the increment then gives the new loop its own
        // number, e.g. 4 becomes 5 on stop and 6 here, and the loop captures 6.
        stopTunnelMonitor();
        final long generation = ++tunnelMonitorGeneration;
        XLog.i(TAG, "startTunnelMonitor: start, generation=" + generation
                + ", intervalMs=" + TUNNEL_CHECK_INTERVAL_MS);
        tunnelMonitorTask = XAsyncTask.create(() -> tunnelMonitorLoop(generation))
                .onSuccess(result -> {
                    // A result from a loop that was stopped or replaced is ignored, so a stale
                    // TUNNEL_LOST cannot start a reconnect.
                    if (generation != tunnelMonitorGeneration) {
                        return;
                    }
                    tunnelMonitorTask = null;
                    if (result == TUNNEL_LOST) {
                        reconnectVpn("tunnel lost", null);
                    }
                })
                .onFailed(throwable -> XLog.e(TAG, "startTunnelMonitor: monitor loop error, generation=" + generation, throwable))
                .start();
    }

    private void stopTunnelMonitor() {
        // The bump comes before notifyAll, so a loop woken from its wait sees a changed generation
        // and exits.
        tunnelMonitorGeneration++;
        synchronized (tunnelMonitorLock) {
            // notifyAll must be called while holding the monitor's lock, or Java throws
            // IllegalMonitorStateException.
            tunnelMonitorLock.notifyAll();
        }
        if (tunnelMonitorTask != null) {
            tunnelMonitorTask.cancel();
            tunnelMonitorTask = null;
            XLog.i(TAG, "stopTunnelMonitor: done");
        }
    }

    private int tunnelMonitorLoop(long generation) {
        XLog.i(TAG, "tunnelMonitorLoop: start, generation=" + generation);
        boolean wasWaitingForNetwork = false;
        while (generation == tunnelMonitorGeneration) {
            synchronized (tunnelMonitorLock) {
                // Checked again under the lock: since stop bumps the value and then notifies under
                // the same lock, the loop either sees the bump here or is already waiting when the
                // notify arrives, and never sleeps a full interval after a stop.
                if (generation != tunnelMonitorGeneration) {
                    break;
                }
                try {
                    // wait releases the lock and returns on timeout or on notifyAll; an interrupt
                    // ends the loop as a stop.
                    tunnelMonitorLock.wait(TUNNEL_CHECK_INTERVAL_MS);
                } catch (InterruptedException e) {
                    XLog.i(TAG, "tunnelMonitorLoop: interrupted, generation=" + generation);
                    break;
                }
            }
            if (generation != tunnelMonitorGeneration) {
                break;
            }
            // A live tunnel just waits for the next check; after an outage it logs the recovery
            // once.
            if (NativeVPNInterface.isTunnelAlive()) {
                if (wasWaitingForNetwork) {
                    XLog.i(TAG, "tunnelMonitorLoop: tunnel recovered, generation=" + generation);
                    wasWaitingForNetwork = false;
                }
                XLog.d(TAG, "tunnelMonitorLoop: tunnel alive, generation=" + generation);
                continue;
            }
            String localIp = networkMonitor != null ? networkMonitor.getCurrentIpAddress() : null;
            // A dead tunnel leads to a reconnect only when the device has a local IP; with none,
            // for example in airplane mode, the loop keeps polling instead of spending fetch
            // attempts with no network.
            if (localIp != null) {
                XLog.w(TAG, "tunnelMonitorLoop: tunnel lost, need reconnect, localIp=" + localIp
                        + ", generation=" + generation);
                return TUNNEL_LOST;
            }
            // Logged once per outage, not once every 5 seconds.
            if (!wasWaitingForNetwork) {
                XLog.w(TAG, "tunnelMonitorLoop: tunnel lost but no network, wait for network, generation=" + generation);
                wasWaitingForNetwork = true;
            }
        }
        XLog.i(TAG, "tunnelMonitorLoop: stopped, generation=" + generation);
        return TUNNEL_MONITOR_STOPPED;
    }

    private void reconnectVpn(String reason, String oldSessionId) {
        // Only one reconnect runs at a time; a second trigger while one is pending is dropped.
        if (reconnectTask != null) {
            XLog.i(TAG, "reconnectVpn: already in progress, skip, reason=" + reason);
            return;
        }
        XLog.i(TAG, "reconnectVpn: start, reason=" + reason + ", oldSessionId=" + (vpnClientConfig != null ? vpnClientConfig.getSessionId() : null));
        reconnecting = true;
        VPNCoreConfig.getInstance().setReconnecting(true);
        VPNNotificationManager.update(this, VPNNotificationManager.STATE_RECONNECTING);
        // The monitor is stopped first so it cannot report another loss while the session is being
        // replaced.
        stopTunnelMonitor();

        if (networkMonitor != null) {
            networkMonitor.stopMonitoring();
        }
        if (connectTask != null) {
            connectTask.cancel();
            connectTask = null;
        }
        // The native proxy stops and the published config is cleared, so until connectVpn succeeds
        // the service counts as not connected.
        NativeVPNInterface.stopNativeProxy();
        VPNCoreConfig.setVPNClientConfig(null);

        // Keep the VPN tun fd open while reconnecting; connectVpn() replaces it on
        // success, and disconnectVpn() closes it on failure.
        XLog.i(TAG, "reconnectVpn: old session stopped, tun kept open");
        // The server release and the config fetch run in order on the task, so the old session is
        // released before a new one is requested.
        reconnectTask = XAsyncTask.create(() -> {
                    if (oldSessionId != null) {
                        releaseServerSession(oldSessionId);
                    }
                    // Fetch a new config (with backoff retries) for the new session.
                    return fetchConfigWithRetry();
                })
                .onSuccess(newConfig -> {
                    reconnectTask = null;
                    XLog.i(TAG, "reconnectVpn: new config received, sessionId=" + newConfig.getSessionId()
                            + ", proxyIP=" + newConfig.getProxyIP());
                    // The old tun is kept so it can be closed only after connectVpn has run. If
                    // establish fails, fileDescriptor becomes null and the old tun is closed here.
                    // If connectVpn rejects the config before establish, its disconnectVpn closes
                    // the old tun, which fileDescriptor still holds.
                    ParcelFileDescriptor oldFd = fileDescriptor;
                    vpnClientConfig = newConfig;
                    // connectVpn() reads the new vpnClientConfig, re-establishes the tun
                    // and re-initializes the native config for the new session.
                    connectVpn();
                    // Close the old tun once connectVpn() has replaced the file descriptor.
                    if (oldFd != null && oldFd != fileDescriptor) {
                        try {
                            oldFd.close();
                            XLog.i(TAG, "reconnectVpn: old tun closed");
                        } catch (IOException e) {
                            XLog.w(TAG, "reconnectVpn: close old tun failed", e);
                        }
                    }
                    XLog.i(TAG, "reconnectVpn: done");
                })
                .onFailed(throwable -> {
                    reconnectTask = null;
                    // Clears the reconnecting flag before disconnectVpn, so the UI state does not
                    // stay on reconnecting after teardown.
                    reconnecting = false;
                    VPNCoreConfig.getInstance().setReconnecting(false);
                    XLog.e(TAG, "reconnectVpn: failed, disconnect VPN, reason=" + reason, throwable);
                    // Surface a readable error (and the standardized code, when applicable)
                    // to the UI before tearing down the VPN.
                    String message = "VPN reconnect failed (" + reason + "): " + throwable.getMessage();
                    String errorCode = null;
                    // The two fatal types map to ERROR_CODE_* values; any other failure, including
                    // running out of retries, sends only the message.
                    if (throwable instanceof UpgradeRequiredException) {
                        errorCode = ERROR_CODE_UPGRADE_REQUIRED;
                    } else if (throwable instanceof LoginRequiredException) {
                        errorCode = ERROR_CODE_LOGIN_REQUIRED;
                    }
                    sendVPNConnectionFailedLocalBroadcast(this, message, errorCode);
                    disconnectVpn();
                })
                .start();
    }

    /**
     * Runs synchronously on the reconnect task; any error is only logged, so the new config fetch
     * still runs.
     */
    private void releaseServerSession(String sessionId) {
        XLog.i(TAG, "releaseServerSession: start, sessionId=" + sessionId);
        try {
            VPNServiceApi api = RetrofitManager.INSTANCE.create(VPNServiceApi.class);
            BaseRespBean<String> data = api.disconnect(sessionId).blockingFirst();
            XLog.i(TAG, "releaseServerSession: done, sessionId=" + sessionId + ", result="
                    + (data != null ? data.getData() : "null"));
        } catch (Exception e) {
            XLog.w(TAG, "releaseServerSession: failed, sessionId=" + sessionId
                    + ", server will clean up on heartbeat timeout: " + e.getMessage());
        }
    }

    /**
     * Cancelling drops the task reference, letting a later reconnectVpn start again.
     */
    private void cancelReconnect() {
        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
            XLog.i(TAG, "cancelReconnect: done");
        }
    }

    /**
     * Fetch a fresh VPN config from the server, retrying with backoff.
     * Upgrade-required and login-required responses stop the retries.
     */
    private VPNClientConfig fetchConfigWithRetry() {
        VPNServiceApi vpnServiceApi = RetrofitManager.INSTANCE.create(VPNServiceApi.class);
        String lastReason = "unknown";
        XLog.i(TAG, "fetchConfigWithRetry: start, attempts=" + RECONNECT_DELAYS_SECONDS.length);
        // Four attempts: the first at once, then waits of 5, 10 and 20 seconds, so 35 seconds of
        // sleep before the last try, not counting request time.
        for (int i = 0; i < RECONNECT_DELAYS_SECONDS.length; i++) {
            int delaySeconds = RECONNECT_DELAYS_SECONDS[i];
            if (delaySeconds > 0) {
                XLog.i(TAG, "fetchConfigWithRetry: wait " + delaySeconds + "s before attempt " + (i + 1));
                try {
                    // An interrupt while sleeping becomes an IllegalStateException, which the
                    // reconnect's onFailed turns into a disconnect.
                    TimeUnit.SECONDS.sleep(delaySeconds);
                } catch (InterruptedException e) {
                    throw new IllegalStateException("reconnect cancelled", e);
                }
            }
            // Split-route data is refreshed before every attempt, so the routes in the next
            // connectVpn reflect the latest data.
            SplitRoutesManager.refreshBlocking(this);
            try {
                BaseRespBean<VPNClientConfig> resp = vpnServiceApi.getIPAddress().blockingFirst();
                // Success needs status 200 and a non-null body; for example a 200 with null data
                // counts as a failed attempt and is retried.
                if (resp != null && resp.statusCode == STATUS_OK && resp.getData() != null) {
                    XLog.i(TAG, "fetchConfigWithRetry: done, attempt=" + (i + 1));
                    return resp.getData();
                }
                // Status 426 or the login-required status stops at once instead of retrying.
                if (resp != null && resp.statusCode == STATUS_UPGRADE_REQUIRED) {
                    XLog.w(TAG, "fetchConfigWithRetry: app upgrade required, stop retrying");
                    throw new UpgradeRequiredException();
                }
                if (resp != null && resp.statusCode == STATUS_LOGIN_REQUIRED) {
                    XLog.w(TAG, "fetchConfigWithRetry: login required, stop retrying");
                    throw new LoginRequiredException();
                }
                // Keeps only the last failure reason, which goes into the final exception message.
                lastReason = (resp == null)
                        ? "empty response"
                        : "statusCode=" + resp.statusCode + ", message=" + resp.message;
            } catch (UpgradeRequiredException | LoginRequiredException fatal) {
                // Retrying won't help; propagate so the caller fails fast with the
                // standardized error code.
                throw fatal;
            } catch (Exception e) {
                // Any other error, such as a failed network request, only keeps its message for
                // the next try. The two fatal types extend IllegalStateException, so without the
                // catch clause before this one they would be absorbed here and retried.
                lastReason = e.getMessage();
            }
            XLog.w(TAG, "fetchConfigWithRetry: attempt " + (i + 1) + " failed: " + lastReason);
        }

        // Exhausted retries; propagate a failure so the caller can disconnect cleanly.
        throw new IllegalStateException(
                "get VPN config failed after " + RECONNECT_DELAYS_SECONDS.length
                        + " attempts: " + lastReason);
    }

    /**
     * Thrown when the server reports status 426: this client version is too old.
     */
    private static final class UpgradeRequiredException extends IllegalStateException {
        /**
         * Being its own type lets reconnectVpn's onFailed pick ERROR_CODE_UPGRADE_REQUIRED with an
         * instanceof check.
         */
        UpgradeRequiredException() {
            super("app upgrade required");
        }
    }

    /**
     * Thrown when the server reports status 10020: login is required.
     */
    private static final class LoginRequiredException extends IllegalStateException {
        /**
         * Likewise lets onFailed pick ERROR_CODE_LOGIN_REQUIRED; as an IllegalStateException it
         * needs no throws clause in fetchConfigWithRetry.
         */
        LoginRequiredException() {
            super("login required");
        }
    }
}
