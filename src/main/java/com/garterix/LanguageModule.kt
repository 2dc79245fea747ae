/*
 * Connects the app's language setting to React Native. The saved language is exposed as a JS
 * constant, and JS can save a new one. setLanguage checks the value against AppLanguage.SUPPORTED
 * before saving it, then redraws the VPN notification if a client config exists, so the
 * notification text follows the new language without restarting the process.
 */
package com.garterix

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.dalvedor.base.util.AppLanguage
import com.dalvedor.base.util.XLog
import com.dalvedor.vpn.core.VPNCoreConfig
import com.dalvedor.vpn.core.VPNNotificationManager

class LanguageModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "LanguageModule"
        private const val MODULE_NAME = "LanguageModule"
    }

    override fun getName(): String {
        return MODULE_NAME
    }

    /**
     * 将已保存的语言（savedLanguage）作为模块常量暴露给 JS。
     */
    override fun getConstants(): Map<String, Any?> {
        // React Native reads these constants when the module is set up, so a language saved later
        // by setLanguage does not change savedLanguage in the running JS session.
        val saved = AppLanguage.getSaved(reactApplicationContext)
        XLog.i(TAG, "getConstants: savedLanguage=$saved")
        return mapOf("savedLanguage" to saved)
    }

    /**
     * 保存用户选择的语言：
     *  1. 持久化（AppLanguage.save）；
     *  2. 存在 VPN 客户端配置时刷新通知，使其随新语言更新。不重启进程。
     */
    @ReactMethod
    fun setLanguage(language: String, promise: Promise) {
        XLog.i(TAG, "setLanguage: start, language=$language")
        // Unsupported values are rejected before anything is saved, so this path only ever stores
        // members of SUPPORTED.
        if (language !in AppLanguage.SUPPORTED) {
            XLog.w(TAG, "setLanguage: rejected, unsupported language=$language")
            promise.reject("UNSUPPORTED_LANGUAGE", "不支持的语言: $language")
            return
        }
        try {
            AppLanguage.save(reactApplicationContext, language)

            // 存在 VPN 客户端配置时刷新通知，使其随新语言更新
            if (VPNCoreConfig.getInstance().getVPNClientConfig() != null) {
                // The notification is redrawn as STATE_CONNECTED whenever a client config exists;
                // no other state is checked here.
                VPNNotificationManager.update(
                    reactApplicationContext,
                    VPNNotificationManager.STATE_CONNECTED
                )
            }

            XLog.i(TAG, "setLanguage: done")
            promise.resolve(true)
        } catch (e: Exception) {
            XLog.e(TAG, "setLanguage failed", e)
            promise.reject("SET_LANGUAGE_ERROR", e.message, e)
        }
    }
}
