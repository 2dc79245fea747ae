/*
 * Exposes split-tunnel settings to React Native: it lists launchable apps, resolves their icon
 * files, and reads and saves which packages bypass the VPN. The two loading methods run through
 * XAsyncTask; each task is tracked in a set until one of its callbacks fires, so invalidate can
 * cancel whatever is still pending. The settings methods run on the calling thread. Saving asks
 * the VPN service to rebuild its tun only when a connection exists and the effective setting
 * changed.
 */
package com.garterix

import android.content.Intent

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.dalvedor.base.async.XAsyncTask
import com.dalvedor.base.util.XLog
import com.dalvedor.vpn.core.VPNCoreConfig
import com.dalvedor.vpn.core.GarteRixService
import com.dalvedor.vpn.core.split.ExcludedAppsManager
import com.dalvedor.vpn.core.split.InstalledAppsProvider

/**
 * 分应用代理原生模块
 */
class SplitTunnelModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val MODULE_NAME = "SplitTunnelModule"
        private const val TAG = MODULE_NAME
    }

    /** 持有所有活跃任务，invalidate 时集中 cancel */
    private val tasks = mutableSetOf<XAsyncTask<*>>()

    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun getInstalledApps(promise: Promise) {
        XLog.i(TAG, "getInstalledApps: start")
        try {
            // Loading the app list is handed to XAsyncTask rather than run inside this bridge
            // call.
            val task = XAsyncTask.create { InstalledAppsProvider.loadLaunchableApps(reactApplicationContext) }
            task.onSuccess { apps ->
                tasks.remove(task)
                val array = Arguments.createArray()
                // Every app becomes a map with four keys, resolved to JS as an array of objects in
                // the provider's order.
                apps.forEach { app ->
                    val map = Arguments.createMap().apply {
                        putString("packageName", app.packageName)
                        putString("label", app.label)
                        putBoolean("isSystem", app.isSystem)
                        putBoolean("isRecommended", app.isRecommended)
                    }
                    array.pushMap(map)
                }
                XLog.i(TAG, "getInstalledApps: done, count=${apps.size}")
                promise.resolve(array)
            }
                .onFailed { e ->
                    tasks.remove(task)
                    XLog.e(TAG, "getInstalledApps: failed", e)
                    promise.reject("GET_INSTALLED_APPS_ERROR", e.message, e)
                }
            // The task is registered before start, so the removal in either callback finds it and
            // invalidate can reach it while it runs.
            tasks.add(task)
            task.start()
        } catch (e: Exception) {
            // This catch handles exceptions thrown while the task is being created or started, and
            // rejects with the same code the async failure uses.
            XLog.e(TAG, "getInstalledApps: failed", e)
            promise.reject("GET_INSTALLED_APPS_ERROR", e.message, e)
        }
    }

    /**
     * 批量获取 packages 对应的图标文件，返回 包名 -> file URI 的映射.
     */
    @ReactMethod
    fun getAppIcons(packages: ReadableArray, promise: Promise) {
        try {
            val list: List<String> = buildList {
                for (i in 0 until packages.size()) {
                    // Null entries are skipped, so the list can be shorter than the JS array.
                    packages.getString(i)?.let { add(it) }
                }
            }
            XLog.i(TAG, "getAppIcons: start, count=${list.size}")
            val task = XAsyncTask.create { InstalledAppsProvider.getIconFiles(reactApplicationContext, list) }
            task.onSuccess { files ->
                tasks.remove(task)
                val map = Arguments.createMap()
                files.forEach { (pkg, path) -> map.putString(pkg, "file://$path") }
                XLog.i(TAG, "getAppIcons: done, count=${files.size}")
                promise.resolve(map)
            }
                .onFailed { e ->
                    tasks.remove(task)
                    XLog.e(TAG, "getAppIcons: failed", e)
                    promise.reject("GET_APP_ICONS_ERROR", e.message, e)
                }
            tasks.add(task)
            task.start()
        } catch (e: Exception) {
            XLog.e(TAG, "getAppIcons: failed", e)
            promise.reject("GET_APP_ICONS_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getSettings(promise: Promise) {
        XLog.i(TAG, "getSettings: start")
        try {
            // Both values are read synchronously on the bridge call's thread.
            val excludedApps = ExcludedAppsManager.getExcludedPackages(reactApplicationContext)
            val allThroughVpn = ExcludedAppsManager.isAllThroughVpn(reactApplicationContext)
            val result = Arguments.createMap().apply {
                putBoolean("allThroughVpn", allThroughVpn)
                val array = Arguments.createArray()
                excludedApps.forEach { array.pushString(it) }
                putArray("excludedApps", array)
            }
            XLog.i(TAG, "getSettings: done, allThroughVpn=$allThroughVpn, count=${excludedApps.size}")
            promise.resolve(result)
        } catch (e: Exception) {
            XLog.e(TAG, "getSettings: failed", e)
            promise.reject("GET_SPLIT_TUNNEL_SETTINGS_ERROR", e.message, e)
        }
    }

    /**
     * 保存分应用设置；VPN 已连接且生效设置变化时通知 VPN service 重建 tun.
     * 返回是否通知了 service.
     */
    @ReactMethod
    fun saveSettings(
        allThroughVpn: Boolean,
        packages: ReadableArray,
        promise: Promise
    ) {
        try {
            val list = buildList {
                for (i in 0 until packages.size()) {
                    packages.getString(i)?.let { add(it) }
                }
            }
            // Converting to a set drops duplicates, so ["a","a","b"] is saved and logged as 2
            // packages.
            val packageSet = list.toSet()
            XLog.i(TAG, "saveSettings: start, allThroughVpn=$allThroughVpn, count=${packageSet.size}")

            // The returned flag says whether the effective setting changed and decides whether the
            // service needs a restart.
            val effectiveChanged = ExcludedAppsManager.save(
                reactApplicationContext,
                allThroughVpn,
                packageSet
            )

            // A non-null vpnClientConfig is treated as the connected state.
            val isVpnConnected = VPNCoreConfig.getInstance().vpnClientConfig != null
            val serviceNotified = isVpnConnected && effectiveChanged

            // VPN 已连接且生效串变化时, 让 service 重建 tun 应用新排除集
            if (serviceNotified) {
                val intent = Intent(reactApplicationContext, GarteRixService::class.java).apply {
                    action = GarteRixService.ACTION_APPLY_EXCLUDED_APPS
                }
                // The service picks up the new exclusion set through this action.
                reactApplicationContext.startService(intent)
                XLog.i(TAG, "saveSettings: VPN connected, asked service to rebuild tun")
            }

            XLog.i(TAG, "saveSettings: done, connected=$isVpnConnected, effectiveChanged=$effectiveChanged")
            // Resolves true only when the service was asked to rebuild. False means the new
            // settings were saved without notifying the service.
            promise.resolve(serviceNotified)
        } catch (e: Exception) {
            XLog.e(TAG, "saveSettings: failed", e)
            promise.reject("SAVE_SPLIT_TUNNEL_SETTINGS_ERROR", e.message, e)
        }
    }

    override fun invalidate() {
        XLog.i(TAG, "invalidate: cancel ${tasks.size} tasks")
        // Every pending task is cancelled and the set emptied, so no callback can still resolve a
        // promise after teardown.
        tasks.forEach { it.cancel() }
        tasks.clear()
        super.invalidate()
    }
}
