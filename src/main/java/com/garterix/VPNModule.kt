/*
 * Exposes VPN control and status to JavaScript as the native module VPNModule. Each @ReactMethod
 * answers through a Promise, resolving on success or rejecting with a fixed error code. Start and
 * stop use a VPNHelper built on the current Activity, while status and config read the
 * VPNCoreConfig singleton, where a non-null client config means connected. Traffic figures come
 * from NativeVPNInterface.
 */
package com.garterix

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.dalvedor.base.util.XLog
import com.dalvedor.vpn.core.VPNCoreConfig
import com.dalvedor.vpn.core.VPNHelper
import com.dalvedor.vpn.core.jni.NativeVPNInterface

class VPNModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "VPNModule"
        private const val MODULE_NAME = "VPNModule"
    }

    /**
     * JavaScript looks the module up by this name.
     */
    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun startVPN(promise: Promise) {
        try {
            // VPNHelper is built on an Activity, so with none current the call rejects at once
            // with NO_ACTIVITY.
            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "无法获取当前Activity")
                return
            }

            val vpnHelper = VPNHelper(activity)
            // The promise settles later from the helper's callbacks, not when this method returns.
            // A null code or message from onError falls back to a generic value, so the reject
            // always carries both.
            vpnHelper.startVPN(
                onSuccess = {
                    XLog.d(TAG, "VPN connected, resolving promise")
                    promise.resolve(true)
                },
                onError = { code, msg ->
                    XLog.e(TAG, "VPN connection failed: code=$code, msg=$msg")
                    promise.reject(code ?: "VPN_CONNECTION_FAILED", msg ?: "VPN connection failed")
                }
            )
        } catch (e: Exception) {
            // Only exceptions thrown synchronously while creating or calling the helper end up
            // here; later failures arrive through onError.
            XLog.e(TAG, "启动VPN失败", e)
            promise.reject("START_VPN_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun stopVPN(promise: Promise) {
        try {
            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "无法获取当前Activity")
                return
            }

            val vpnHelper = VPNHelper(activity)
            // Resolves only when the helper invokes this callback; apart from a synchronous
            // exception there is no reject path.
            vpnHelper.stopVPN {
                XLog.d(TAG, "VPN stopped, resolving promise")
                promise.resolve(true)
            }
        } catch (e: Exception) {
            XLog.e(TAG, "停止VPN失败", e)
            promise.reject("STOP_VPN_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getVPNStatus(promise: Promise) {
        try {
            val coreConfig = VPNCoreConfig.getInstance()
            // 存在 VPNClientConfig 即视为 VPN 已连接
            val isConnected = coreConfig.vpnClientConfig != null
            // Native traffic stats are fetched only while connected; otherwise the four traffic
            // fields below fall back to 0.0.
            val vpnStatusInfo = if (isConnected) NativeVPNInterface.getVpnStatusInfo() else null

            val result: WritableMap = Arguments.createMap().apply {
                putBoolean("connected", isConnected)
                // Reconnecting is reported only when not connected, so the two flags are never
                // both true.
                putBoolean("reconnecting", !isConnected && coreConfig.reconnecting)
                // For example, connected=false with reconnecting=true still reports the stored
                // connectedAtMillis; with both false it reports 0.0.
                putDouble("connectedAt", if (isConnected || coreConfig.reconnecting) {
                    coreConfig.connectedAtMillis.toDouble()
                } else 0.0)
                // Values cross the bridge as doubles because WritableMap has no long setter, so
                // counters above 2^53 lose precision.
                putDouble("sendSpeed", vpnStatusInfo?.sendSpeed?.toDouble() ?: 0.0)
                putDouble("recvSpeed", vpnStatusInfo?.recvSpeed?.toDouble() ?: 0.0)
                putDouble("totalSent", vpnStatusInfo?.totalBytesSent?.toDouble() ?: 0.0)
                putDouble("totalReceived", vpnStatusInfo?.totalBytesReceived?.toDouble() ?: 0.0)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            XLog.e(TAG, "getVPNStatus failed", e)
            promise.reject("GET_VPN_STATUS_ERROR", e.message, e)
        }
    }

    /**
     * 获取当前物理网络类型：wifi / cellular / ethernet / other / unknown
     */
    @ReactMethod
    fun getNetworkType(promise: Promise) {
        try {
            val cm = reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The first network that passes the filters decides the result. With Wi-Fi and
            // cellular both up, the answer depends on the order of allNetworks.
            val allNetworks = cm.allNetworks
            for (network in allNetworks) {
                val caps = cm.getNetworkCapabilities(network) ?: continue
                // 跳过 VPN 网络
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                // A network without internet capability is skipped even if it is the only one up.
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
                // Transports are checked as wifi, then cellular, then ethernet; a network matching
                // none of them is reported as other.
                val type = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    else -> "other"
                }
                promise.resolve(type)
                return
            }
            // This is reached when no non-VPN network with internet capability exists, for example
            // when every connection is down.
            promise.resolve("unknown")
        } catch (e: Exception) {
            XLog.w(TAG, "getNetworkType failed: ${e.message}")
            // Failures resolve as unknown instead of rejecting, so this method never rejects.
            promise.resolve("unknown")
        }
    }

    @ReactMethod
    fun getVPNConfig(promise: Promise) {
        try {
            val config = VPNCoreConfig.getInstance().vpnClientConfig
            if (config == null) {
                // A missing client config means no connection; this resolves null rather than
                // rejecting.
                promise.resolve(null)
                return
            }

            // Fields are copied as they are, so a null field reaches JavaScript as null.
            val configMap = WritableNativeMap().apply {
                putString("ip", config.ip)
                putString("proxyServerIP", config.proxyServerIP)
                putString("proxyIP", config.proxyIP)
                putString("encryptKey", config.encryptKey)
                putString("encryptIV", config.encryptIV)
            }
            promise.resolve(configMap)
        } catch (e: Exception) {
            XLog.e(TAG, "获取VPN配置失败", e)
            promise.reject("GET_VPN_CONFIG_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun clearVPNConfig(promise: Promise) {
        XLog.i(TAG, "clearVPNConfig: start")
        try {
            // getVPNStatus and getVPNConfig treat a null client config as no connection.
            VPNCoreConfig.setVPNClientConfig(null)
            XLog.i(TAG, "clearVPNConfig: done")
            promise.resolve(null)
        } catch (e: Exception) {
            XLog.e(TAG, "clearVPNConfig failed", e)
            promise.reject("CLEAR_VPN_CONFIG_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun checkOverlayPermission(promise: Promise) {
        try {
            // Resolves with the system's boolean answer for whether this app may draw overlays.
            promise.resolve(Settings.canDrawOverlays(reactApplicationContext))
        } catch (e: Exception) {
            XLog.e(TAG, "checkOverlayPermission failed", e)
            promise.reject("CHECK_OVERLAY_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun openOverlaySettings(promise: Promise) {
        try {
            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "无法获取当前Activity")
                return
            }
            // The package: URI opens the overlay page for this app only. FLAG_ACTIVITY_NEW_TASK
            // starts that page in its own task.
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${reactApplicationContext.packageName}")
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            // Resolves once the settings screen is launched, not when the user grants or denies
            // the permission; checkOverlayPermission reports the outcome afterwards.
            promise.resolve(true)
        } catch (e: Exception) {
            XLog.e(TAG, "openOverlaySettings failed", e)
            promise.reject("OPEN_OVERLAY_SETTINGS_ERROR", e.message, e)
        }
    }

    fun onDestroy() {
    }
}
