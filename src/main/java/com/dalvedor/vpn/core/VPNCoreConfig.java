package com.dalvedor.vpn.core;

import android.app.Application;

import com.dalvedor.vpn.core.bean.VPNClientConfig;

/**
 * 进程内共享的 VPN 状态，由 {@link GarteRixService} 写入、RN 模块读取。
 *
 * <p>持有当前会话的客户端配置（非 null 即视为已连接）、重连标记与连接时间。
 */
public class VPNCoreConfig {

    private static final VPNCoreConfig INSTANCE = new VPNCoreConfig();

    private Application application;

    /**
     * Volatile because the service writes these on the main thread while RN modules read them on
     * their own threads.
     */
    private volatile VPNClientConfig vpnClientConfig;
    private volatile boolean reconnecting;
    /** Set once per connection and kept across reconnects; 0 when disconnected. */
    private volatile long connectedAtMillis;

    private VPNCoreConfig() {
    }

    public static VPNCoreConfig getInstance() {
        return INSTANCE;
    }

    /** 应用启动时调用，保存 Application。 */
    public static void initApplication(Application app) {
        INSTANCE.application = app;
    }

    /** 设置当前会话配置；null 表示已断开。 */
    public static void setVPNClientConfig(VPNClientConfig config) {
        INSTANCE.vpnClientConfig = config;
    }

    public VPNClientConfig getVPNClientConfig() {
        return vpnClientConfig;
    }

    /**
     * Named getReconnecting rather than isReconnecting so that Kotlin reads it as
     * {@code reconnecting}.
     */
    public boolean getReconnecting() {
        return reconnecting;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public long getConnectedAtMillis() {
        return connectedAtMillis;
    }

    public void setConnectedAtMillis(long connectedAtMillis) {
        this.connectedAtMillis = connectedAtMillis;
    }
}
