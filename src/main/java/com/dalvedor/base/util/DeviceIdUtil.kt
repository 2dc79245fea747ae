/*
 * Produces a UUID-shaped device ID from ANDROID_ID, or from a random ID stored in
 * SharedPreferences when ANDROID_ID is empty or the listed shared value. getDeviceId() formats
 * whichever source is chosen and caches the result in memory, so later calls skip both the
 * settings lookup and the preference read.
 */
package com.dalvedor.base.util

import android.content.Context
import android.provider.Settings
import java.io.IOException
import java.util.UUID

private const val TAG = "DeviceIdUtil"

/**
 * 设备标识生成工具。
 *
 * 首选 Android ID；不可用时生成随机 ID 并持久化复用。
 * 结果统一转换为 UUID 格式（8-4-4-4-12）。
 */
object DeviceIdUtil {

    private const val PREFS_NAME = "dalvedor_device"
    private const val KEY_FALLBACK_ID = "fallback_device_id"

    @Volatile
    private var cached: String? = null

    /**
     * 返回 UUID 格式的设备标识。结果在进程内缓存。
     */
    @Throws(IOException::class)
    fun getDeviceId(context: Context): String {
        // The cache lasts only for the process, so a new process recomputes the ID; it comes out
        // the same while the source ID is unchanged.
        cached?.let { return it }
        val androidId = getAndroidId(context)
        val uuid = androidIdToUuidFormat(androidId)
        cached = uuid
        return uuid
    }

    private fun getAndroidId(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )
        // 9774d56d682e549c 是多台设备共用的无效 ANDROID_ID
        return if (androidId.isNullOrEmpty() || androidId == "9774d56d682e549c") {
            fallbackId(context)
        } else {
            androidId
        }
    }

    private fun fallbackId(context: Context): String {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_FALLBACK_ID, null)?.let {
            return it
        }
        // UUID.toString() is lowercase hex, so after dropping the dashes the formatter below
        // rebuilds the same UUID text.
        val random = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(KEY_FALLBACK_ID, random).apply()
        XLog.w(TAG, "fallbackId: ANDROID_ID unavailable, created random device id")
        return random
    }

    /**
     * Android ID 转 UUID 格式（小写十六进制，5 段 8-4-4-4-12）。
     *
     * 抽出 Android ID 中的十六进制字符，取前 32 位（不足补 0）后分段。
     */
    @Throws(IOException::class)
    private fun androidIdToUuidFormat(androidId: String): String {
        val hexChars = androidId.lowercase()
            .filter { it in '0'..'9' || it in 'a'..'f' }
        // For example, "A1b2-c3" filters to "a1b2c3", gets 26 zeros appended, and becomes
        // "a1b2c300-0000-0000-0000-000000000000".
        val hex = if (hexChars.length >= 32) {
            hexChars.take(32)
        } else {
            hexChars + "0".repeat(32 - hexChars.length)
        }
        return hex.take(8) + "-" + hex.drop(8).take(4) + "-" +
            hex.drop(12).take(4) + "-" + hex.drop(16).take(4) + "-" +
            hex.drop(20).take(12)
    }
}
