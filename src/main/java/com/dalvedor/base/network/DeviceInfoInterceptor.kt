/*
 * OkHttp interceptor that copies every request with two headers added: a JSON description of the
 * device, the app version and the current network, and a device id from DeviceIdUtil. Both values
 * are computed again on each intercepted call, so a network change shows in the next request.
 * getDeviceInfo builds the JSON and calls getNetworkType for its networkType field. Each of these
 * catches exceptions and returns placeholder values instead of throwing.
 */
package com.dalvedor.base.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import com.dalvedor.base.util.DeviceIdUtil
import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONObject

/**
 * Interceptor to add device information to HTTP requests
 */
class DeviceInfoInterceptor(private val context: Context) : Interceptor {
    
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val deviceInfo = getDeviceInfo()
        val deviceId = DeviceIdUtil.getDeviceId(context)
        
        // header() replaces any value already set under these names rather than adding a second
        // one.
        val requestWithExtras = original.newBuilder()
            .header("x-dalvedor-deviceinfo", deviceInfo)
            .header("x-dalvedor-deviceid", deviceId)
            .build()
        
        return chain.proceed(requestWithExtras)
    }
    
    private fun getDeviceInfo(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionName = packageInfo.versionName ?: "unknown"
            // longVersionCode exists only from API 28 (P). Older releases read the int versionCode
            // and widen it, so both branches yield a Long.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            
            val deviceJson = JSONObject().apply {
                put("androidVersion", Build.VERSION.RELEASE)
                put("manufacturer", Build.MANUFACTURER)
                put("brand", Build.BRAND)
                put("model", Build.MODEL)
                put("sdkVersion", Build.VERSION.SDK_INT)
                put("androidId", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown")
                put("versionName", versionName)
                put("versionCode", versionCode)
                put("networkType", getNetworkType())
            }
            
            deviceJson.toString()
        } catch (e: Exception) {
            // Fallback JSON if error occurs
            JSONObject().apply {
                // Keeps the same nine keys as the success path, with 0 for the numeric ones, so
                // the header's shape stays the same when a lookup fails.
                put("androidVersion", "unknown")
                put("manufacturer", "unknown")
                put("brand", "unknown")
                put("model", "unknown")
                put("sdkVersion", 0)
                put("androidId", "unknown")
                put("versionName", "unknown")
                put("versionCode", 0)
                put("networkType", "unknown")
            }.toString()
        }
    }
    
    private fun getNetworkType(): String {
        return try {
            // A missing service yields UNKNOWN, while no active network yields NONE, so "offline"
            // stays distinct from "state unreadable".
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return "UNKNOWN"
            
            val network = connectivityManager.activeNetwork ?: return "NONE"
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return "UNKNOWN"
            
            // The checks run in this order, so a network that reports both Wi-Fi and cellular
            // transports is labeled WIFI.
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "BLUETOOTH"
                else -> "UNKNOWN"
            }
        } catch (e: Exception) {
            "UNKNOWN"
        }
    }
}
