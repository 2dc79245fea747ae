/*
 * Declares static entry points into the native VPN engine, whose library is loaded once when the
 * class initializes. Java hands it the client config, start and stop requests and the TUN file
 * descriptor for packet handling, and reads its status back as VPNStatusInfo.
 */
package com.dalvedor.vpn.core.jni;

import com.dalvedor.vpn.core.bean.VPNClientConfig;
import com.dalvedor.vpn.core.bean.VPNStatusInfo;

public class NativeVPNInterface {

    static {
        // The engine ships in the APK as libvpncore.so.
        System.loadLibrary("vpncore");
    }

    public static native int nativeTest();

    public static native int initVPNConfig(VPNClientConfig config);

    public static native int startNativeProxy();

    public static native int stopNativeProxy();

    public static native void sendHeartbeatNow();

    public static native int startPacketHandle(int tunDeviceFD);

    public static native VPNStatusInfo getVpnStatusInfo();

    /** 查询 native 隧道是否存活 */
    public static native boolean isTunnelAlive();
}
