/*
 * Lets JS write, clear and read the process-wide user held by the UserManager singleton,
 * converting between JS values and UserInfo. Each method settles its promise: it resolves null for
 * a cleared or absent user and rejects with a per-method code when UserManager throws.
 */
package com.garterix

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.dalvedor.base.util.XLog
import com.dalvedor.vpn.core.user.UserInfo
import com.dalvedor.vpn.core.user.UserManager

/**
 * React Native 用户信息管理模块
 * 
 * 主要功能：
 * 将用户信息在 RN 侧与原生侧 UserManager 之间同步
 */
class UserModule(reactContext: ReactApplicationContext) : 
        ReactContextBaseJavaModule(reactContext)
{

    companion object {
        private const val TAG = "UserModule"
        private const val MODULE_NAME = "UserModule"
    }

    override fun getName(): String = MODULE_NAME

    /**
     * 设置用户信息到原生侧
     *
     * @param userId 用户ID
     * @param token 用户令牌
     * @param email 用户邮箱
     * @param promise 回调
     */
    @ReactMethod
    fun setUserInfo(userId: Int, token: String, email: String?, promise: Promise) {
        try {
            // JS passes userId as an Int, which is widened to the Long that UserInfo stores; only
            // the id is logged, never the token.
            val userInfo = UserInfo(userId.toLong(), token, email)
            UserManager.getInstance().setUserInfo(userInfo)
            XLog.d(TAG, "UserInfo synced to native: userId=${userInfo.userId}")
            promise.resolve(null)
        } catch (e: Exception) {
            XLog.e(TAG, "setUserInfo failed", e)
            promise.reject("SET_USER_INFO_ERROR", e.message, e)
        }
    }

    /**
     * 清除用户信息
     *
     * @param promise 回调
     */
    @ReactMethod
    fun clearUserInfo(promise: Promise) {
        XLog.i(TAG, "clearUserInfo: start")
        try {
            // Clearing stores null, the same state that getUserInfo reports to JS as null.
            UserManager.getInstance().setUserInfo(null)
            XLog.i(TAG, "clearUserInfo: done")
            promise.resolve(null)
        } catch (e: Exception) {
            XLog.e(TAG, "clearUserInfo failed", e)
            promise.reject("CLEAR_USER_INFO_ERROR", e.message, e)
        }
    }

    /**
     * 获取用户信息
     *
     * @param promise 回调
     */
    @ReactMethod
    fun getUserInfo(promise: Promise) {
        try {
            val userInfo = UserManager.getInstance().getUserInfo()
            if (userInfo == null) {
                promise.resolve(null)
                return
            }
            
            val result = Arguments.createMap().apply {
                // The Long id goes to JS as a double, exact up to 2^53, and a null email becomes a
                // JS null.
                putDouble("userId", userInfo.userId.toDouble())
                putString("token", userInfo.token)
                putString("email", userInfo.email)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            XLog.e(TAG, "getUserInfo failed", e)
            promise.reject("GET_USER_INFO_ERROR", e.message, e)
        }
    }
}
