/*
 * Drives the VPN lifecycle through the console host and checks the outcome against the stub tun
 * device, the native engine and VPNCoreConfig. Tests cover the checks before connecting, the tun's
 * settings, disconnect and revoke, and the traffic counters. They also cover reconnecting after a
 * cut tunnel, the network type, the overlay permission with the floating ball, and the
 * notification language. HostTest's shutDown stops an open tun and clears the user and split
 * settings after each test.
 */
package com.garterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvedor.vpn.core.GarteRixService;
import com.dalvedor.vpn.core.VPNCoreConfig;
import com.dalvedor.vpn.core.VPNStarterActivity;
import com.dalvedor.vpn.core.bean.VPNClientConfig;
import com.dalvedor.vpn.core.jni.NativeVPNInterface;
import com.garterix.stubs.vpn.NativeVpnEngine;
import com.garterix.stubs.vpn.Tun;
import com.garterix.stubs.vpn.TunDevice;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest extends HostTest {

    private static VPNCoreConfig core() {
        return VPNCoreConfig.getInstance();
    }

    @Test
    public void job04_connectBuildsTheTunAfterLoginVersionAndConsentChecks() throws Exception {
        // Without a stored user the start is refused.
        assertTrue(exec("VPNModule.startVPN").contains("reject LOGIN_REQUIRED"));
        call("UserModule.setUserInfo", 7, "tok", "a@b.c");
        exec("server min-version 99");
        // The app's versionCode 10 is below the minimum 99, so the start is refused.
        assertTrue(exec("VPNModule.startVPN").contains("reject APP_UPGRADE_REQUIRED"));
        exec("server min-version 1");
        exec("VPNModule.startVPN");
        // Cancelling the consent screen rejects the start.
        assertTrue(exec("reply cancel").contains("reject VPN_PERMISSION_DENIED"));
        // A starter closed while its config request runs drops the late reply.
        List<Throwable> errors = new ArrayList<>();
        // Rx errors that have nowhere to be delivered reach this handler, and the list must stay
        // empty.
        RxJavaPlugins.setErrorHandler(errors::add);
        exec("SplitTunnelModule.saveSettings true []");
        Robolectric.buildActivity(VPNStarterActivity.class).create().destroy();
        exec("wait 1");
        // Reset so the handler does not reach later tests.
        RxJavaPlugins.setErrorHandler(null);
        assertEquals(List.of(), errors);
        connect();
        VPNClientConfig config = core().getVPNClientConfig();
        Tun tun = TunDevice.lastTun();
        // The tun gets one address: the proxy IP from the fetched config with a /24 prefix.
        assertEquals(List.of(config.getProxyIP() + "/24"), tun.addresses);
        assertEquals(List.of("10.8.0.1"), tun.dnsServers);
        assertEquals(1360, tun.mtu);
        // With no apps excluded, only the app itself bypasses the tun.
        assertEquals(List.of("com.garterix"), tun.disallowedApps);
        assertFalse(tun.routes.isEmpty());
        assertTrue(NativeVPNInterface.isTunnelAlive());
        assertEquals("notification GarteRix | Connected\n", exec("show notification"));
    }

    @Test
    public void job05_disconnectReleasesTheSessionAndClosesTheTun() throws Exception {
        connect();
        Tun tun = TunDevice.lastTun();
        assertTrue(exec("VPNModule.stopVPN").contains("resolve true"));
        exec("wait 1"); // the server's disconnect goes out beside the stop, not before it
        // The disconnect report logs the session id.
        assertTrue(logText().contains("notifyServerDisconnect: done, sessionId="));
        assertFalse(NativeVPNInterface.isTunnelAlive());
        assertTrue(tun.closed);
        assertEquals(false, resolved(exec("VPNModule.getVPNStatus")).getAsJsonObject().get("connected").getAsBoolean());
        assertEquals("", exec("show notification"));
        // The system revoking the VPN releases the same.
        connect();
        exec("revoke");
        assertTrue(TunDevice.lastTun().closed);
        assertFalse(NativeVPNInterface.isTunnelAlive());
        assertEquals(false, resolved(exec("VPNModule.getVPNStatus")).getAsJsonObject().get("connected").getAsBoolean());
    }

    @Test
    public void job06_statusConfigAndClear() throws Exception {
        connect();
        // The counters are fed through the stub tun: 1000 bytes sent and 500 received.
        exec("tun write 1000");
        exec("tun receive 500");
        JsonObject status = resolved(exec("VPNModule.getVPNStatus")).getAsJsonObject();
        assertTrue(status.get("connected").getAsBoolean());
        assertFalse(status.get("reconnecting").getAsBoolean());
        // connectedAt is the same instant VPNCoreConfig recorded.
        assertEquals(core().getConnectedAtMillis(), status.get("connectedAt").getAsLong());
        assertEquals(1000, status.get("totalSent").getAsLong());
        assertEquals(500, status.get("totalReceived").getAsLong());
        JsonObject config = resolved(exec("VPNModule.getVPNConfig")).getAsJsonObject();
        assertEquals(core().getVPNClientConfig().getProxyIP(), config.get("proxyIP").getAsString());
        assertEquals("127.0.0.1", config.get("proxyServerIP").getAsString());
        // Clearing resolves null and drops the stored client config.
        assertEquals("resolve null\n", exec("VPNModule.clearVPNConfig"));
        assertNull(core().getVPNClientConfig());
    }

    @Test
    public void job07_reconnectKeepsConnectedAtHeartbeatsOnIpChangeAndGivesUpOnFailure() throws Exception {
        List<String> failures = new ArrayList<>();
        // Collects the error code of each connect-failed broadcast, so a single give-up shows as
        // exactly one entry.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failures.add(intent.getStringExtra(GarteRixService.EXTRA_ERROR_CODE));
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, new IntentFilter(GarteRixService.ACTION_VPN_CONNECT_FAILED));
        exec("network wifi 192.0.2.10");
        connect();
        long connectedAt = core().getConnectedAtMillis();
        Tun first = TunDevice.lastTun();
        exec("network wifi 192.0.2.11");
        // A changed IP on Wi-Fi leads to exactly one heartbeat.
        assertEquals(1, NativeVpnEngine.heartbeatCount());
        exec("tun cut");
        // After the cut, eight seconds let the reconnect build a new tun, while connectedAt keeps
        // the first connection's time.
        exec("wait 8");
        assertTrue(first.closed);
        assertNotSame(first, TunDevice.lastTun());
        assertTrue(NativeVPNInterface.isTunnelAlive());
        assertEquals(connectedAt, core().getConnectedAtMillis());
        // With the minimum version raised, the next reconnect is given up. That gives one
        // APP_UPGRADE_REQUIRED broadcast, the tun closed, the config cleared and reconnecting
        // false.
        exec("server min-version 99");
        exec("tun cut");
        exec("wait 8");
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        assertEquals(List.of("APP_UPGRADE_REQUIRED"), failures);
        assertTrue(TunDevice.lastTun().closed);
        assertNull(core().getVPNClientConfig());
        assertFalse(core().getReconnecting());
    }

    @Test
    public void job08_networkType() throws Exception {
        exec("network none");
        // With no network the type is unknown; Wi-Fi and cellular map to their own names.
        assertEquals("unknown", resolved(exec("VPNModule.getNetworkType")).getAsString());
        exec("network wifi 192.0.2.10");
        assertEquals("wifi", resolved(exec("VPNModule.getNetworkType")).getAsString());
        exec("network cellular 192.0.2.11");
        assertEquals("cellular", resolved(exec("VPNModule.getNetworkType")).getAsString());
    }

    @Test
    public void job09_overlayPermissionAndFloatingBall() throws Exception {
        // The overlay permission starts ungranted.
        assertTrue(exec("VPNModule.checkOverlayPermission").contains("resolve false"));
        connect();
        // Connecting without the permission shows a dialog whose text the test matches.
        assertTrue(exec("show dialog").startsWith("dialog 需要悬浮窗权限"));
        exec("VPNModule.stopVPN");
        assertTrue(exec("VPNModule.openOverlaySettings").contains("screen android.settings.action.MANAGE_OVERLAY_PERMISSION"));
        // Replying ok on the settings screen grants the permission.
        exec("reply ok");
        assertTrue(exec("VPNModule.checkOverlayPermission").contains("resolve true"));
        connect();
        exec("tun write 1000");
        exec("tap ball");
        // Tapping the ball shows a bubble with the session totals, here 0 B received and 1000 B
        // sent.
        assertEquals("bubble Total received 0 B | Total sent 1000 B\n", exec("show bubble"));
        exec("drag ball 40 60");
        SharedPreferences saved = host.app.getSharedPreferences("com.dalvedor.vpn.core.floating", Context.MODE_PRIVATE);
        String ball = exec("show ball");
        // After the drag, the position shown on the ball matches the one persisted as ball_left
        // and ball_top.
        assertTrue(ball, ball.startsWith("ball ↓") && ball.endsWith(" at " + saved.getInt("ball_left", -1) + "," + saved.getInt("ball_top", -1) + "\n"));
    }

    @Test
    public void job10_notificationFollowsTheLanguage() throws Exception {
        // Only supported languages are accepted, and fr is rejected.
        assertTrue(exec("LanguageModule.setLanguage \"fr\"").contains("reject UNSUPPORTED_LANGUAGE"));
        connect();
        assertEquals("notification GarteRix | Connected\n", exec("show notification"));
        assertTrue(exec("LanguageModule.setLanguage \"zh\"").contains("resolve true"));
        // Switching to zh changes the shown notification's text while connected.
        assertEquals("notification GarteRix | 已连接\n", exec("show notification"));
        // The chosen language is persisted and reported in the module constants.
        assertTrue(exec("LanguageModule.constants").contains("{\"savedLanguage\":\"zh\"}"));
    }
}
