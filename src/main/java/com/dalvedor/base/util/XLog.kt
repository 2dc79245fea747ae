package com.dalvedor.base.util

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val TAG = "XLog"

/**
 * 日志工具：每条日志写入 logcat，并带时间、级别与 tag 追加到日志目录下的 .log 文件。
 *
 * 日志目录取自系统属性 LOG_DIR（由 [AppConfig.initLogDir] 设置）；设置之前只写 logcat。
 * 级别由低到高：t（trace）、d、i、w、e。
 */
object XLog {

    /** 每天一个文件，例如 "dalvedor-2024-05-01.log"。 */
    private val fileDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val lineTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /** trace 级别，最低；logcat 中按 VERBOSE 输出。 */
    @JvmStatic
    @JvmOverloads
    fun t(tag: String, msg: String, tr: Throwable? = null) = log(Log.VERBOSE, "T", tag, msg, tr)

    @JvmStatic
    @JvmOverloads
    fun d(tag: String, msg: String, tr: Throwable? = null) = log(Log.DEBUG, "D", tag, msg, tr)

    @JvmStatic
    @JvmOverloads
    fun i(tag: String, msg: String, tr: Throwable? = null) = log(Log.INFO, "I", tag, msg, tr)

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, msg: String, tr: Throwable? = null) = log(Log.WARN, "W", tag, msg, tr)

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, tr: Throwable? = null) = log(Log.ERROR, "E", tag, msg, tr)

    private fun log(priority: Int, level: String, tag: String, msg: String, tr: Throwable?) {
        // The stack trace follows the message on the next lines, in logcat and in the file alike.
        val text = if (tr == null) msg else msg + "\n" + tr.stackTraceToString()
        Log.println(priority, tag, text)
        // Before initLogDir sets the property there is no file, and the line goes to logcat only.
        val dir = System.getProperty("LOG_DIR") ?: return
        // One lock keeps lines from different threads whole, and guards the shared date formats.
        synchronized(this) {
            try {
                val now = Date()
                File(dir, "dalvedor-${fileDateFormat.format(now)}.log")
                    .appendText("${lineTimeFormat.format(now)} $level/$tag: $text\n")
            } catch (e: Exception) {
                // A failed write never reaches the caller; it is reported to logcat only.
                Log.w(TAG, "append to log file failed: ${e.message}")
            }
        }
    }
}
