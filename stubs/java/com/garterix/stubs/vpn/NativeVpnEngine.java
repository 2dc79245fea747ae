package com.garterix.stubs.vpn;

import android.text.TextUtils;

import com.dalvedor.vpn.core.bean.VPNClientConfig;
import com.dalvedor.vpn.core.bean.VPNStatusInfo;
import com.dalvedor.vpn.core.jni.DataSenderOverProxy;
import com.dalvedor.vpn.core.jni.NativeVPNInterface;
import com.dalvedor.vpn.core.jni.XLogBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stand-in: the native VPN engine (the .so behind NativeVPNInterface), as a Robolectric shadow
 * registered in robolectric.properties. It checks the server config, starts a proxy that has no
 * server connection (its handle is only for protect()), reads the app traffic that arrives on
 * the tun fd ({@link TunDevice}) on a background thread, hands it to DataSenderOverProxy and
 * counts it as sent. Received bytes come only from the console, with {@link #receive(int)}.
 * The tunnel is alive while the proxy runs, until the console calls {@link #cutTunnel()}.
 *
 * Speeds are the bytes counted in the last second (a sliding 1000 ms window): right after some
 * traffic they equal its size, one second later they are 0. Totals add up until {@link #reset()},
 * which tests call (Robolectric runs no resetter of shadows outside its own).
 * All state is guarded by this class.
 */
@Implements(NativeVPNInterface.class)
public class NativeVpnEngine {

    private static final String TAG = "NativeVpnEngine";
    private static final long SPEED_WINDOW_MS = 1000L;
    private static final int READ_BUFFER_SIZE = 65536;

    private static VPNClientConfig config;
    private static boolean running;
    private static boolean cut;
    /** Proxy handles, unique in the process like the socket fds they stand for. */
    private static int nextHandle = 100;
    /** Bumped on each start and stop of packet handling; a reader of an older one stops. */
    private static long readerGeneration;
    private static int heartbeats;
    private static long totalSent;
    private static long totalReceived;
    /** {time ms, sent, received} of each count within the speed window. */
    private static final ArrayDeque<long[]> recent = new ArrayDeque<>();

    /** The console's network failure: the tunnel is dead until the next proxy start. */
    public static synchronized void cutTunnel() {
        cut = true;
        XLogBridge.w(TAG, "cutTunnel: tunnel lost");
    }

    /** Counts n bytes as received from the proxy; false (nothing counted) if the tunnel is dead. */
    public static synchronized boolean receive(int n) {
        boolean alive = isTunnelAlive();
        if (alive) {
            count(0, n);
        }
        return alive;
    }

    public static synchronized int heartbeatCount() {
        return heartbeats;
    }

    public static synchronized void reset() {
        stopNativeProxy();
        config = null;
        cut = false;
        heartbeats = 0;
        totalSent = 0;
        totalReceived = 0;
        recent.clear();
    }

    @Implementation
    protected static int nativeTest() {
        XLogBridge.i(TAG, "nativeTest: engine stand-in loaded");
        return 0;
    }

    /** 0 when the proxy server's address, port, keys and session key are all set, else -1. */
    @Implementation
    protected static synchronized int initVPNConfig(VPNClientConfig vpnConfig) {
        boolean usable = vpnConfig != null
                && !TextUtils.isEmpty(vpnConfig.getProxyServerIP())
                && vpnConfig.getProxyServerPort() > 0 && vpnConfig.getProxyServerPort() <= 65535
                && !TextUtils.isEmpty(vpnConfig.getEncryptKey())
                && !TextUtils.isEmpty(vpnConfig.getEncryptIV())
                && !TextUtils.isEmpty(vpnConfig.getSessionKey());
        config = usable ? vpnConfig : null;
        XLogBridge.i(TAG, "initVPNConfig: usable=" + usable + ", config=" + vpnConfig);
        return usable ? 0 : -1;
    }

    @Implementation
    protected static synchronized int startNativeProxy() {
        if (config == null) {
            XLogBridge.e(TAG, "startNativeProxy: no config");
            return -1;
        }
        running = true;
        cut = false;
        XLogBridge.i(TAG, "startNativeProxy: started, server=" + config.getProxyServerIP() + ":"
                + config.getProxyServerPort() + ", handle=" + nextHandle);
        return nextHandle++;
    }

    @Implementation
    protected static synchronized int stopNativeProxy() {
        running = false;
        readerGeneration++;
        XLogBridge.i(TAG, "stopNativeProxy: stopped");
        return 0;
    }

    @Implementation
    protected static synchronized void sendHeartbeatNow() {
        if (isTunnelAlive()) {
            heartbeats++;
        }
        XLogBridge.i(TAG, "sendHeartbeatNow: alive=" + isTunnelAlive() + ", heartbeats=" + heartbeats);
    }

    /** Starts reading the tun with this fd on a background thread; -1 if it cannot. */
    @Implementation
    protected static synchronized int startPacketHandle(int tunDeviceFD) {
        SocketChannel tun = TunDevice.channel(tunDeviceFD);
        if (!running || tun == null) {
            XLogBridge.e(TAG, "startPacketHandle: failed, running=" + running + ", fd=" + tunDeviceFD);
            return -1;
        }
        long generation = ++readerGeneration;
        Thread reader = new Thread(() -> readTun(tun, generation), "tun-reader-" + tunDeviceFD);
        reader.setDaemon(true);
        reader.start();
        XLogBridge.i(TAG, "startPacketHandle: started, fd=" + tunDeviceFD + ", generation=" + generation);
        return 0;
    }

    @Implementation
    protected static synchronized VPNStatusInfo getVpnStatusInfo() {
        dropOld();
        return new VPNStatusInfo(totalSent, totalReceived,
                recent.stream().mapToLong(entry -> entry[1]).sum(),
                recent.stream().mapToLong(entry -> entry[2]).sum());
    }

    @Implementation
    protected static synchronized boolean isTunnelAlive() {
        return running && !cut;
    }

    /** Reads the tun until it closes or this reader is stopped; dead-tunnel bytes are dropped. */
    private static void readTun(SocketChannel tun, long generation) {
        ByteBuffer buffer = ByteBuffer.allocate(READ_BUFFER_SIZE);
        try {
            int n;
            while ((n = tun.read(buffer.clear())) >= 0 && isCurrent(generation)) {
                if (isTunnelAlive()) {
                    count(DataSenderOverProxy.getInstance().send(Arrays.copyOf(buffer.array(), n), n), 0);
                }
            }
        } catch (IOException e) {
            // The app closed the tun while the read waited.
        }
        XLogBridge.i(TAG, "readTun: stopped, generation=" + generation);
    }

    private static synchronized boolean isCurrent(long generation) {
        return generation == readerGeneration;
    }

    private static synchronized void count(long sent, long received) {
        totalSent += sent;
        totalReceived += received;
        recent.addLast(new long[]{dropOld(), sent, received});
    }

    /** Drops the counts that have left the speed window; returns the time now in ms. */
    private static long dropOld() {
        long now = System.nanoTime() / 1_000_000L;
        while (!recent.isEmpty() && recent.peekFirst()[0] <= now - SPEED_WINDOW_MS) {
            recent.pollFirst();
        }
        return now;
    }
}
