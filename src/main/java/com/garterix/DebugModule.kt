/*
 * Exposes debug actions to React Native JavaScript: opening TestFragmentActivity, reading the API
 * environment, and switching it through AppEnv. Each method resolves its promise on success or
 * rejects it with its own error code. Exceptions from the main work are caught and turned into
 * rejections instead of reaching the bridge. The environment methods read AppEnv's shared state
 * directly, so they reflect whatever init or the last switch applied.
 */
package com.garterix

import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.dalvedor.base.util.XLog

/**
 * 供开发者调试功能调用的 RN 模块：打开测试 Fragment 页面、读取与切换 API 环境。
 */
class DebugModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "DebugModule"
        private const val MODULE_NAME = "DebugModule"
    }

    /**
     * JavaScript finds this module under this name through NativeModules.
     */
    override fun getName(): String {
        return MODULE_NAME
    }

    /**
     * 打开测试 Fragment 页面（独立 Fragment 容器 Activity）
     */
    @ReactMethod
    fun openTestFragmentPage(promise: Promise) {
        XLog.i(TAG, "openTestFragmentPage: start")
        try {
            val activity = reactApplicationContext.currentActivity
            // With no current activity there is nothing to launch from, so the call rejects with
            // NO_ACTIVITY.
            if (activity == null) {
                XLog.e(TAG, "openTestFragmentPage: no activity")
                promise.reject("NO_ACTIVITY", "无法获取当前Activity")
                return
            }
            // Starting from an Activity context means FLAG_ACTIVITY_NEW_TASK is not required.
            activity.startActivity(Intent(activity, TestFragmentActivity::class.java))
            XLog.i(TAG, "openTestFragmentPage: done")
            promise.resolve(true)
        } catch (e: Exception) {
            XLog.e(TAG, "openTestFragmentPage failed", e)
            promise.reject("OPEN_TEST_FRAGMENT_PAGE_ERROR", e.message, e)
        }
    }

    // ===================== 环境切换 =====================

    /**
     * 获取当前环境信息，返回 { key, baseUrl, switchable } 的 Map。
     *
     * - key：当前生效环境（prod / dev）
     * - baseUrl：当前生效的 Base URL
     * - switchable：当前包是否允许切换环境
     */
    @ReactMethod
    fun getEnv(promise: Promise) {
        XLog.i(TAG, "getEnv: start")
        try {
            val result = Arguments.createMap().apply {
                putString("key", AppEnv.currentKey)
                // currentBaseUrl prefers HostFailover's chosen host, so baseUrl can differ from
                // the first host configured for key.
                putString("baseUrl", AppEnv.currentBaseUrl)
                putBoolean("switchable", AppEnv.switchable)
            }
            XLog.i(TAG, "getEnv: done, env=${AppEnv.currentKey}, switchable=${AppEnv.switchable}")
            promise.resolve(result)
        } catch (e: Exception) {
            XLog.e(TAG, "getEnv failed", e)
            promise.reject("GET_ENV_ERROR", e.message, e)
        }
    }

    /**
     * 切换 API 环境并持久化。
     *
     * 参数 [key] 为 AppEnv 中的环境 key（KEY_PROD / KEY_DEV）。不重启进程，仅返回切换结果。
     */
    @ReactMethod
    fun setEnv(key: String, promise: Promise) {
        XLog.i(TAG, "setEnv: start, key=$key")
        // Checked here as well as inside switchTo, so a non-switchable build gets the specific
        // ENV_SWITCH_NOT_ALLOWED code instead of a generic SET_ENV_ERROR.
        if (!AppEnv.switchable) {
            XLog.w(TAG, "setEnv: rejected, env switch not allowed in this build")
            promise.reject("ENV_SWITCH_NOT_ALLOWED", "当前包不允许切换环境")
            return
        }
        try {
            // An unknown key makes switchTo's require throw, and the caller sees SET_ENV_ERROR
            // with that message.
            AppEnv.switchTo(reactApplicationContext, key)
            XLog.i(TAG, "setEnv: done, env=${AppEnv.currentKey}")
            promise.resolve(true)
        } catch (e: Exception) {
            XLog.e(TAG, "setEnv failed", e)
            promise.reject("SET_ENV_ERROR", e.message, e)
        }
    }
}
