/*
 * Keeps the signed-in user's id, token and optional email in memory and mirrors them to private
 * SharedPreferences, so a later process can restore the session. A lazily created singleton
 * registers a header callback with the OkHttp layer when it is built, then reloads any saved user.
 * setUserInfo updates memory first and then storage, and null clears both, which signs the user
 * out. Storage errors, and calls made before AppConfig is initialized, are silently skipped, so in
 * those cases only the in-memory state changes.
 */
package com.dalvedor.vpn.core.user

import android.content.Context
import com.dalvedor.base.network.OKHttpLayerManager
import com.dalvedor.base.util.AppConfig

/**
 * 用户管理器：管理用户基本信息的存储和获取
 */
class UserManager private constructor() {
    
    companion object {
        private const val PREFS_NAME = "com.dalvedor.vpn.core.user"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_TOKEN = "user_token"
        private const val KEY_USER_EMAIL = "user_email"
        
        @Volatile
        private var instance: UserManager? = null
        
        @JvmStatic
        fun getInstance(): UserManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = UserManager()
                    }
                }
            }
            // Both branches above leave instance set, so !! does not throw here.
            return instance!!
        }
    }
    
    /**
     * Volatile so a user set on one thread is seen by readers on other threads, such as the header
     * callback.
     */
    @Volatile
    private var currentInfo: UserInfo? = null
    
    /**
     * 获取当前用户信息
     */
    fun getUserInfo(): UserInfo? {
        return currentInfo
    }
    
    /**
     * 设置用户信息（并持久化到SharedPreferences）
     */
    fun setUserInfo(info: UserInfo?) {
        // Memory is set before persistence, so the current process sees the new user even when the
        // save is skipped or fails.
        currentInfo = info
        saveToPreferences(info)
    }
    
    /**
     * 检查用户是否已登录
     */
    fun isLoggedIn(): Boolean {
        // Reflects memory only; after a restart it is true only if loadFromPreferences found a
        // valid stored user.
        return currentInfo != null
    }
    
    /**
     * Reads currentInfo on every call instead of capturing it, so a later login or logout changes
     * the headers without registering again; with no user it adds no headers.
     */
    private val headerCallback: () -> Map<String, String> = {
        val userInfo = getUserInfo()
        if (userInfo == null) {
            emptyMap()
        } else {
            mapOf(
                "x-dalvedor-token" to userInfo.token,
                "x-dalvedor-userid" to userInfo.userId.toString()
            )
        }
    }
    
    /**
     * Init blocks and property initializers run in declaration order, so headerCallback is already
     * assigned when it is registered here.
     */
    init {
        OKHttpLayerManager.getInstance().addHeaderCall(headerCallback)
        // 从SharedPreferences恢复用户信息
        loadFromPreferences()
    }
    
    /**
     * 从SharedPreferences加载用户信息
     */
    private fun loadFromPreferences() {
        try {
            // Without an application context nothing is restored, and isLoggedIn stays false until
            // setUserInfo is called.
            if (!AppConfig.isInitialized()) return
            
            val prefs = AppConfig.requireApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            
            val userId = prefs.getLong(KEY_USER_ID, -1L)
            val token = prefs.getString(KEY_USER_TOKEN, null)
            
            // -1 marks a missing id. Id 0 with token "t" is restored, but id -1 or a blank token
            // leaves the user logged out.
            if (userId >= 0 && !token.isNullOrBlank()) {
                val email = prefs.getString(KEY_USER_EMAIL, null)
                currentInfo = UserInfo(userId, token, email)
            }
        } catch (e: Exception) {
            // 忽略错误，不影响正常使用
        }
    }
    
    /**
     * 保存用户信息到SharedPreferences
     */
    private fun saveToPreferences(info: UserInfo?) {
        try {
            // Same guard as loading: a save made before AppConfig is initialized is dropped and
            // won't survive a restart.
            if (!AppConfig.isInitialized()) return
            
            val prefs = AppConfig.requireApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            
            // Removing all three keys makes the next load read id -1, so nothing is restored.
            if (info == null) {
                editor.remove(KEY_USER_ID)
                    .remove(KEY_USER_TOKEN)
                    .remove(KEY_USER_EMAIL)
            } else {
                // In SharedPreferences, putString with a null email removes that key, so a later
                // getString returns null.
                editor.putLong(KEY_USER_ID, info.userId)
                    .putString(KEY_USER_TOKEN, info.token)
                    .putString(KEY_USER_EMAIL, info.email)
            }
            
            // apply writes to disk asynchronously; the in-memory preferences update at once.
            editor.apply()
        } catch (e: Exception) {
            // 忽略错误，不影响正常使用
        }
    }
}
