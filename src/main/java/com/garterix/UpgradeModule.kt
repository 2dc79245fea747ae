/*
 * Bridges the app's self-update flow to React Native. JS calls download, which runs the module's
 * ApkDownloader under a cancel flag and streams progress events, or calls getDownloaded to reuse
 * an APK that matches a versionCode and SHA-256. The path either call returns is then passed to
 * install, which launches the system installer through a FileProvider uri. Only one download may
 * run at a time, tracked by downloadTask and downloadCancelled, while getDownloaded and
 * clearDownloads share checkTask and each cancels the previous check. Install permission is
 * checked and its settings page opened separately, a skipped versionCode and its timestamp are
 * kept in SharedPreferences, and invalidate cancels whatever is still running.
 */
package com.garterix

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.dalvedor.base.async.XAsyncTask
import com.dalvedor.base.upgrade.ApkDownloader
import com.dalvedor.base.util.XLog
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 升级模块
 *
 * 为 RN 侧提供 SDK 的原生能力：
 * - 下载清单指向的 APK 到宿主私有目录，下载过程 emit 进度事件
 * - 查找已下载且 SHA-256 与给定值一致的 APK
 * - 通过 FileProvider 把已校验的 APK 交给系统安装器安装
 * - 未知应用安装权限的引导跳转
 * - 「跳过该版本」的持久化与读取
 */
class UpgradeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "UpgradeModule"
        private const val MODULE_NAME = "UpgradeModule"

        /** 下载进度事件名，emit payload 为 { downloaded, total } */
        const val EVENT_PROGRESS = "UpgradeDownloadProgress"

        /** APK 存放目录（宿主 filesDir 下） */
        private const val APK_DIR = "upgrade"

        /** APK 的 MIME 类型 */
        private const val APK_MIME = "application/vnd.android.package-archive"

        /** 跳过版本持久化的 SharedPreferences 名 */
        private const val PREFS_NAME = "com.garterix.upgrade"
        /**
         * snooze writes both keys together, but getSnoozed only checks whether the version code
         * key is present.
         */
        private const val KEY_SNOOZED_CODE = "snoozed_version_code"
        private const val KEY_SNOOZED_AT = "snoozed_at"

        // RN 错误码常量
        const val ERROR_DOWNLOAD_IN_PROGRESS = "DOWNLOAD_IN_PROGRESS"
        /**
         * These strings become the code of a rejected promise, so JS tells a cancel or checksum
         * failure apart from other errors by comparing against them.
         */
        const val ERROR_DOWNLOAD_FAILED = "DOWNLOAD_FAILED"
        const val ERROR_DOWNLOAD_CANCELLED = "DOWNLOAD_CANCELLED"
        const val ERROR_CHECKSUM_MISMATCH = "CHECKSUM_MISMATCH"
        const val ERROR_INSTALL_FAILED = "INSTALL_FAILED"
        const val ERROR_INSTALL_PERMISSION_REQUIRED = "INSTALL_PERMISSION_REQUIRED"
    }

    /**
     * Built on first use and rooted at filesDir/upgrade, the same directory that install requires
     * the APK to sit directly in.
     */
    private val downloader: ApkDownloader by lazy {
        ApkDownloader(File(reactApplicationContext.filesDir, APK_DIR))
    }

    /** 当前进行中的下载任务，便于取消 */
    private var downloadTask: XAsyncTask<String>? = null
    /**
     * Set to a fresh flag together with downloadTask when a download starts, and cleared with it
     * on success or failure; cancelDownload and invalidate raise it to ask the running download to
     * stop.
     */
    private var downloadCancelled: AtomicBoolean? = null

    /** 检查任务（getDownloaded / clearDownloads 共用）。同一时刻只保留一个：启动新任务前取消旧的 */
    private var checkTask: XAsyncTask<*>? = null

    override fun getName(): String = MODULE_NAME

    /**
     * 清除已下载的 APK；下载进行中时不清理
     *
     * @param promise resolve: true（已清理）/ false（下载中或清理失败）
     */
    @ReactMethod
    fun clearDownloads(promise: Promise) {
        // Refuses while a download is active so that its files in the upgrade directory are not
        // cleared beneath it; in that case it resolves false rather than rejecting.
        if (downloadTask != null) {
            promise.resolve(false)
            return
        }
        // Replaces any pending getDownloaded check, since the two share checkTask.
        checkTask?.cancel()
        checkTask = XAsyncTask.create {
            downloader.clear()
        }.onSuccess {
            promise.resolve(true)
        }.onFailed { e ->
            XLog.w(TAG, "clearDownloads: failed", e)
            promise.resolve(false)
        }.start()
    }

    /**
     * 暴露构建信息常量，供 RN 侧读取本机 versionCode / versionName
     *
     * @return Map 含 versionCode（Int）与 versionName（String?）
     */
    override fun getConstants(): Map<String, Any?> {
        val pm = reactApplicationContext.packageManager
        val info = pm.getPackageInfo(reactApplicationContext.packageName, 0)
        return mapOf(
            "versionCode" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode holds versionCodeMajor in its upper 32 bits, and toInt keeps
                // only the low 32, so 0x1_0000_0005 becomes 5.
                info.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION") info.versionCode
            },
            "versionName" to info.versionName
        )
    }


    /**
     * Resolves the absolute path of an APK that the downloader finds for this versionCode and
     * sha256, or null when none is found or the check fails; it never rejects.
     */
    @ReactMethod
    fun getDownloaded(versionCode: Int, sha256: String, promise: Promise) {
        XLog.i(TAG, "getDownloaded: start, versionCode=$versionCode")
        // 排他：最新一次 getDownloaded 取代旧的，仍在校验的旧任务直接取消
        checkTask?.cancel()
        checkTask = XAsyncTask.create<String> {
            // The task yields an empty string instead of null for "not found", and the success
            // callback turns that back into null for JS.
            downloader.findVerified(versionCode, sha256)?.absolutePath ?: ""
        }.onSuccess { path ->
            XLog.i(TAG, "getDownloaded: done, found=${path.isNotEmpty()}")
            promise.resolve(if (path.isEmpty()) null else path)
        }.onFailed { e ->
            XLog.w(TAG, "getDownloaded: failed", e)
            promise.resolve(null)
        }.start()
    }

    /**
     * 下载清单指向的 APK，下载过程 emit 进度事件
     *
     * @param url 清单 updateUrl
     * @param versionCode 清单 latestVersionCode
     * @param sha256 清单 checksumSha256
     * @param size 清单 fileSize（字节）
     * @param promise resolve: 已校验 APK 绝对路径
     */
    @ReactMethod
    fun download(url: String, versionCode: Int, sha256: String, size: Double, promise: Promise) {
        // size arrives as a JS number (Double), and toLong drops any fraction, so 1048576.0 gives
        // 1048576 bytes.
        XLog.i(TAG, "download: start, versionCode=$versionCode, size=${size.toLong()}")
        // Only one download runs at a time: a second call rejects with DOWNLOAD_IN_PROGRESS
        // instead of queuing.
        if (downloadTask != null) {
            XLog.w(TAG, "download: already in progress")
            promise.reject(ERROR_DOWNLOAD_IN_PROGRESS, "download in progress")
            return
        }
        // Each download gets a new flag. The lambda captures this local, so a later download's
        // flag never affects an earlier task, and publishing it in downloadCancelled lets
        // cancelDownload reach it.
        val cancelled = AtomicBoolean(false)
        downloadCancelled = cancelled
        downloadTask = XAsyncTask.create {
            downloader.download(
                url, versionCode, sha256, size.toLong(), cancelled
            ) { downloaded, total -> emitProgress(downloaded, total) }.absolutePath
        }.onSuccess { path ->
            downloadTask = null
            // Clearing both fields lets download and clearDownloads run again.
            downloadCancelled = null
            XLog.i(TAG, "download: done")
            promise.resolve(path)
        }.onFailed { error ->
            downloadTask = null
            downloadCancelled = null
            // Maps the downloader's exceptions to the module's error codes; anything other than a
            // cancellation or a checksum mismatch becomes DOWNLOAD_FAILED.
            val code = when (error) {
                is ApkDownloader.CancelledException -> ERROR_DOWNLOAD_CANCELLED
                is ApkDownloader.ChecksumMismatchException -> ERROR_CHECKSUM_MISMATCH
                else -> ERROR_DOWNLOAD_FAILED
            }
            XLog.w(TAG, "download: failed, code=$code", error)
            // Uses the code as the message when the exception has none.
            promise.reject(code, error.message ?: code, error)
        }.start()
    }

    /** 取消进行中的下载；恒 resolve(true)（无任务也视为已处理）。被取消方的 onFailed 清空 downloadTask */
    @ReactMethod
    fun cancelDownload(promise: Promise) {
        XLog.i(TAG, "cancelDownload: running=${downloadTask != null}")
        // Only raises the flag that was handed to the downloader; the task itself is not cancelled
        // here.
        downloadCancelled?.set(true)
        promise.resolve(true)
    }

    /** 发送下载进度事件 */
    private fun emitProgress(downloaded: Long, total: Long) {
        // 无活跃 React 实例时跳过
        if (!reactApplicationContext.hasActiveReactInstance()) return
        // WritableMap has no long type, so the byte counts go to JS as doubles, which are exact up
        // to 2^53.
        val params: WritableMap = Arguments.createMap().apply {
            putDouble("downloaded", downloaded.toDouble())
            putDouble("total", total.toDouble())
        }
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(EVENT_PROGRESS, params)
    }

    /**
     * 是否允许安装未知应用
     *
     * @param promise resolve: Boolean
     */
    @ReactMethod
    fun canInstall(promise: Promise) {
        promise.resolve(canRequestInstall())
    }

    /** 计算是否允许安装（Android O+ 才有该权限） */
    private fun canRequestInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                reactApplicationContext.packageManager.canRequestPackageInstalls()

    /**
     * 打开系统「允许安装未知应用」设置页（本应用的开关页）。
     * 无当前 Activity 时以 NEW_TASK 从 context 启动。
     */
    @ReactMethod
    fun openInstallPermissionSettings(promise: Promise) {
        XLog.i(TAG, "openInstallPermissionSettings: start")
        try {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${reactApplicationContext.packageName}")
            )
            val activity = reactApplicationContext.currentActivity
            if (activity != null) {
                activity.startActivity(intent)
            } else {
                // An application context has no task of its own to join, so NEW_TASK is required
                // when no Activity is in the foreground.
                reactApplicationContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            promise.resolve(true)
        } catch (e: Exception) {
            XLog.e(TAG, "openInstallPermissionSettings failed", e)
            // Any failure to start the settings screen, such as no activity handling the action,
            // rejects with INSTALL_FAILED.
            promise.reject(ERROR_INSTALL_FAILED, e.message, e)
        }
    }

    /**
     * 通过系统安装器安装已校验的 APK
     *
     * 经 FileProvider 暴露文件 uri，隐式启动安装确认界面。确认 / 取消由系统安装器处理，
     * 本方法启动成功即 resolve，不感知安装结果。
     *
     * @param path 已校验 APK 绝对路径（download / getDownloaded 返回值）
     * @param promise resolve: true（installer 已拉起）
     */
    @ReactMethod
    fun install(path: String, promise: Promise) {
        XLog.i(TAG, "install: start")
        // Checked before the file is touched, so JS receives INSTALL_PERMISSION_REQUIRED and can
        // call openInstallPermissionSettings and retry.
        if (!canRequestInstall()) {
            XLog.i(TAG, "install: permission required")
            promise.reject(ERROR_INSTALL_PERMISSION_REQUIRED, "install unknown apps not allowed")
            return
        }
        try {
            // 路径校验：存在且为 upgrade/ 下文件，防任意文件被装
            val file = File(path)
            val upgradeRoot = File(reactApplicationContext.filesDir, APK_DIR).canonicalFile
            // Canonical paths resolve symlinks and "..", and the parent must equal the upgrade
            // root exactly. filesDir/upgrade/../x.apk resolves to filesDir/x.apk and is rejected,
            // as is any file in a subdirectory of upgrade.
            if (!file.isFile || file.canonicalFile.parentFile != upgradeRoot) {
                XLog.e(TAG, "install: invalid file")
                promise.reject(ERROR_INSTALL_FAILED, "invalid apk file")
                return
            }
            // FileProvider authority（${applicationId}.upgrade）需与宿主 AndroidManifest 一致
            val authority = "${reactApplicationContext.packageName}.upgrade"
            // getUriForFile throws if the file lies outside the paths configured for this
            // authority; the catch below turns that into INSTALL_FAILED.
            val uri = FileProvider.getUriForFile(reactApplicationContext, authority, file)
            // The read grant lets the installer open the content uri, and NEW_TASK is needed
            // because the activity is started from the application context.
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactApplicationContext.startActivity(intent)
            XLog.i(TAG, "install: installer launched")
            // Resolving only means the installer was started; JS learns nothing about whether the
            // user installed or cancelled.
            promise.resolve(true)
        } catch (e: Exception) {
            XLog.e(TAG, "install failed", e)
            promise.reject(ERROR_INSTALL_FAILED, e.message, e)
        }
    }

    /**
     * 持久化「跳过该版本」快照
     *
     * 只持久化被跳过的 versionCode 与跳过时间，不做比较、不清理。
     *
     * @param versionCode 被跳过的 versionCode（来自远程清单）
     * @param promise resolve: true
     */
    @ReactMethod
    fun snooze(versionCode: Int, promise: Promise) {
        XLog.i(TAG, "snooze: versionCode=$versionCode")
        // Each call overwrites the previous snapshot. apply writes to disk asynchronously, but
        // getSnoozed in the same process sees the new values at once because reads come from the
        // in-memory preferences.
        reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_SNOOZED_CODE, versionCode)
            .putLong(KEY_SNOOZED_AT, System.currentTimeMillis())
            .apply()
        promise.resolve(true)
    }

    /**
     * 读取跳过版本快照
     *
     * @param promise resolve: { versionCode: Int, at: Long } 或 null（未跳过过）
     */
    @ReactMethod
    fun getSnoozed(promise: Promise) {
        val prefs = reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Presence, not the stored value, decides "never snoozed", so a stored versionCode of 0
        // still comes back as a snapshot.
        if (!prefs.contains(KEY_SNOOZED_CODE)) {
            promise.resolve(null)
            return
        }
        val result: WritableMap = Arguments.createMap().apply {
            putInt("versionCode", prefs.getInt(KEY_SNOOZED_CODE, 0))
            // The timestamp goes to JS as a double because WritableMap has no long type; a missing
            // timestamp reads as 0.
            putDouble("at", prefs.getLong(KEY_SNOOZED_AT, 0).toDouble())
        }
        promise.resolve(result)
    }

    override fun invalidate() {
        XLog.i(TAG, "invalidate: cancel tasks")
        // Raises the download's cancel flag, the same signal cancelDownload uses, in addition to
        // cancelling the task.
        downloadCancelled?.set(true)
        // 取消下载与检查任务
        downloadTask?.cancel()
        checkTask?.cancel()
        super.invalidate()
    }

    // Required for NativeEventEmitter
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}

}
