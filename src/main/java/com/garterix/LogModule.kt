/*
 * Forwards JavaScript console logs into XLog and exports the native .log files as one ZIP through
 * the system create-document picker. Export happens in two steps. First, exportLogs checks that
 * log files exist, stores the JS promise in the companion field pendingPromise and launches the
 * picker through activityResultLauncher. Second, the activity's result callback calls
 * onActivityResult, which writes the ZIP to the chosen URI and settles that promise. The module
 * must have been constructed and the launcher registered before export, because both steps read
 * this shared companion state.
 */
package com.garterix

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.dalvedor.base.util.AppConfig
import com.dalvedor.base.util.XLog
import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * LogModule - React Native 与 Native 日志桥接模块。
 *
 * 提供两个功能:
 * 1. writeConsoleLog(tag, level, message): 将 JS 层的 console 日志写入 Native 日志系统
 * 2. exportLogs(): 弹出系统文件选择器让用户选择保存位置，将所有日志文件压缩为 ZIP 导出
 *
 * SAF (Storage Access Framework) 流程:
 * 1. JS 调用 exportLogs() 返回 Promise，不 resolve（等待用户选择文件）
 * 2. 模块通过 ActivityResultLauncher 启动 CREATE_DOCUMENT 系统文件选择器
 * 3. 用户选择保存位置后，onActivityResult() 被调用
 * 4. onActivityResult() 将日志文件压缩为 ZIP 并写入用户选择的 URI
 * 5. 最后 resolve(Promise) 通知 JS 层导出完成
 * 6. 如果用户取消，reject 为 "CANCELLED"
 *
 * ZIP 压缩包内容:
 * - 所有 *.log 文件（来自日志目录）
 */
class LogModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * These fields are static and shared by every module instance and by the activity callback,
     * and only one pending promise is held at a time.
     */
    companion object {
        /** React Native Module 名称 */
        private const val MODULE_NAME = "LogModule"

        private const val TAG = "LogModule"

        /** React Application Context，通过 init block 在构造时捕获 */
        var reactAppContext: ReactApplicationContext? = null

        /**
         * MainActivity 覆盖 createReactActivityDelegate() 注册 activityResultLauncher。
         */
        @JvmField
        var activityResultLauncher: ActivityResultLauncher<Intent>? = null

        /** 缓存当前待处理的 Promise（SAF 文件选择完成前有效）。 */
        var pendingPromise: Promise? = null

        fun setActivityResultLauncher(launcher: ActivityResultLauncher<Intent>) {
            activityResultLauncher = launcher
        }

        fun onActivityResult(resultCode: Int, data: Intent?) {
            // Returns without doing anything when no export is waiting, for example a result that
            // arrives after the promise was already settled.
            val promise = pendingPromise ?: return
            val ctx = reactAppContext
            if (ctx == null) {
                promise.reject("NO_CONTEXT", "ReactApplicationContext is null")
                pendingPromise = null
                return
            }

            // A non-OK result code, a null intent or an intent without a URI all count as the user
            // cancelling, and each rejects with CANCELLED.
            if (resultCode != Activity.RESULT_OK || data == null || data.data == null) {
                XLog.i(TAG, "exportLogs: user cancelled")
                promise.reject("CANCELLED", "用户取消导出")
                pendingPromise = null
                return
            }

            val uri = data.data!!
            XLog.i(TAG, "exportLogs: saving to $uri")
            try {
                // The files are looked up again here instead of reusing the list from exportLogs,
                // so the ZIP reflects the directory when the user picks a location, and
                // NO_LOG_FILES is still possible at this point.
                val logFiles = findLogFiles(ctx.applicationContext)
                if (logFiles.isEmpty()) {
                    promise.reject("NO_LOG_FILES", "未找到日志文件")
                    pendingPromise = null
                    return
                }

                // Create ZIP in place so user-selected URI points to the zip
                ctx.contentResolver.openOutputStream(uri)?.use { outStream ->
                    ZipOutputStream(outStream).use { zipOut ->
                        val buf = ByteArray(8192)
                        // Each file becomes one entry named by its bare file name and is copied in
                        // 8192-byte chunks; read returns -1 at end of file, so the loop stops once
                        // len is no longer positive.
                        for (file in logFiles) {
                            XLog.d(TAG, "exportLogs: adding $file to zip")
                            zipOut.putNextEntry(ZipEntry(file.name))
                            FileInputStream(file).use { fis ->
                                var len: Int
                                while (fis.read(buf).also { len = it } > 0) {
                                    zipOut.write(buf, 0, len)
                                }
                            }
                            zipOut.closeEntry()
                        }
                    }
                }

                // This runs after both use blocks have closed their streams, so ZipOutputStream
                // has already finished writing the archive before JS is told it succeeded.
                promise.resolve(true)
            } catch (e: Exception) {
                XLog.e(TAG, "exportLogs write failed", e)
                promise.reject("WRITE_ERROR", e.message, e)
            }
            // Cleared after both success and a caught write error, so a later result with no new
            // export is ignored.
            pendingPromise = null
        }

        /**
         * Find log files from all known directories.
         */
        private fun findLogFiles(ctx: Context): List<File> {
            // Candidate directories are added in priority order: the AppConfig directory or a
            // cache default, then the external files directory, then a fixed path. A failure in
            // the first two steps only skips that candidate.
            val logDirs = mutableListOf<String>()

            try {
                if (AppConfig.isInitialized()) {
                    logDirs.add(AppConfig.getLogDir())
                } else {
                    val defaultLogDir = File(ctx.applicationContext.cacheDir, "dalvedor/logs").absolutePath
                    logDirs.add(defaultLogDir)
                }
            } catch (e: Exception) {
                XLog.w(TAG, "Failed to get AppConfig log dir", e)
            }

            try {
                val extDir = ctx.applicationContext.getExternalFilesDir(null)
                if (extDir != null) {
                    logDirs.add(File(extDir, "dalvedor/logs").absolutePath)
                }
            } catch (e: Exception) {
                XLog.w(TAG, "Failed to get external files dir", e)
            }

            logDirs.add("/sdcard/dalvedor/logs")

            // The first directory holding at least one .log file wins, and later directories are
            // not merged in. Files are sorted oldest first, so files modified at times 100 and 50
            // come out as 50, then 100.
            for (dirPath in logDirs) {
                val candidate = File(dirPath)
                if (!candidate.exists() || !candidate.isDirectory) continue

                val files = candidate.listFiles()?.filter { it.isFile && it.name.endsWith(".log") } ?: emptyList()
                if (files.isNotEmpty()) {
                    return files.sortedBy { it.lastModified() }
                }
            }

            // Reached only when no directory held a .log file; it just logs what each directory
            // contains, for diagnosis.
            for (dirPath in logDirs) {
                val candidate = File(dirPath)
                XLog.d(TAG, "findLogFiles: checking $dirPath - exists=${candidate.exists()}, isDir=${candidate.isDirectory}")
                if (candidate.exists()) {
                    val allFiles = candidate.listFiles()
                    if (allFiles != null) {
                        for (f in allFiles) {
                            XLog.d(TAG, "  found: ${f.name} (${f.length()} bytes)")
                        }
                    }
                }
            }

            return emptyList()
        }
    }

    /**
     * Saves the context into the companion so that onActivityResult, which is called from the
     * activity rather than on an instance, can reach it.
     */
    init {
        reactAppContext = reactApplicationContext
    }

    override fun getName(): String = MODULE_NAME

    /**
     * 将 JS 层 console 日志转发到 Native xlog 系统。
     */
    @ReactMethod
    fun writeConsoleLog(tag: String?, level: String?, message: String?) {
        // A null tag falls back to the module name, and a null message is logged as an empty
        // string.
        val safeTag = tag ?: MODULE_NAME
        try {
            val msg = message ?: ""
            // Levels are matched without regard to case, so "warn" goes to XLog.w. Unknown or null
            // levels are logged as debug.
            when (level?.uppercase()) {
                "ERROR" -> XLog.e(safeTag, msg)
                "WARN" -> XLog.w(safeTag, msg)
                "INFO" -> XLog.i(safeTag, msg)
                "DEBUG" -> XLog.d(safeTag, msg)
                else -> XLog.d(safeTag, msg)
            }
        } catch (e: Exception) {
            // Errors are caught and logged here, so writeConsoleLog never throws back to JS.
            XLog.e(MODULE_NAME, "writeConsoleLog failed", e)
        }
    }

    /**
     * 导出日志文件到用户指定的路径。
     */
    @ReactMethod
    fun exportLogs(promise: Promise) {
        try {
            val ctx = reactAppContext
            if (ctx == null) {
                promise.reject("NO_CONTEXT", "ReactApplicationContext is null")
                return
            }
            val logFiles = findLogFiles(ctx.applicationContext)
            if (logFiles.isEmpty()) {
                promise.reject("NO_LOG_FILES", "未找到日志文件")
                return
            }

            XLog.i(TAG, "exportLogs: found ${logFiles.size} log files")

            // The timestamp is used only in the suggested file name.
            val ts = System.currentTimeMillis()
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/zip"
                // This is only the suggested name, e.g. "dalvedor-logs-1712345678901.zip", and
                // the user may change it.
                putExtra(Intent.EXTRA_TITLE, "dalvedor-logs-$ts.zip")
            }

            // The promise is stored before launching, so the result callback can find it.
            pendingPromise = promise

            // Launches only when a launcher has been registered, and the picker's result comes
            // back through the activity callback into onActivityResult.
            activityResultLauncher?.launch(intent)
            // 不调用 resolve()/reject()，等待 onActivityResult 中完成
        } catch (e: Exception) {
            XLog.e(TAG, "exportLogs failed", e)
            promise.reject("EXPORT_LOG_ERROR", e.message, e)
        }
    }
}
