/*
 * Sets up the app process. onCreate initialises config and logging, environment, request headers
 * and the VPN core in a fixed order, then loads React Native. The lazily built reactHost adds
 * VPNPackage to the autolinked packages, so JavaScript can reach the native VPN modules.
 */
package com.garterix

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.dalvedor.base.network.AppInfoHeader
import com.dalvedor.base.util.AppConfig
import com.dalvedor.base.util.XLog
import com.dalvedor.vpn.core.VPNCoreConfig
import com.dalvedor.vpn.core.jni.NativeVPNInterface
import retrofit2.adapter.rxjava2.RetrofitManager

class GarteRixApplication : Application(), ReactApplication {
    /**
     * 自动链接的包加上 [VPNPackage]，用于创建默认 ReactHost。
     */
    override val reactHost: ReactHost by lazy {
        // This is built on first access; VPNPackage is appended to the mutable list returned by
        // PackageList.
        DefaultReactHost.getDefaultReactHost(
            applicationContext,
            PackageList(this).packages.also { it.add(VPNPackage()) }
        )
    }

    override fun onCreate() {
        super.onCreate()
        // AppConfig receives the application first, and the log directory is set up before the
        // first XLog call below.
        AppConfig.setApplication(this)
        AppConfig.initLogDir()
        XLog.i("GarteRixApplication", "Application started - XLog test message")
        AppEnv.init(this)
        XLog.i("GarteRixApplication", "RetrofitManager baseUrl initialized: ${RetrofitManager.baseUrl}")
        AppInfoHeader.register(this)
        VPNCoreConfig.initApplication(this)
        NativeVPNInterface.nativeTest()
        // React Native is loaded last, after the VPN core setup above has run.
        ReactNativeApplicationEntryPoint.loadReactNative(this)
    }
}
