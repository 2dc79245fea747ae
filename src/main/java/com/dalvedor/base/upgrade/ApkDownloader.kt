/*
 * Downloads the APK for one version code into dir and returns it only after its size and SHA-256
 * match. download() first returns an already-verified apk from findVerified and deletes other
 * versions' files. It then resumes or restarts a .part file over HTTP Range, streams the body into
 * it, and reports throttled progress while polling the cancel flag. Only after the checks pass is
 * the part renamed to the final apk name. clear() and deleteOtherVersions() find both kinds of
 * file by the shared name prefix, and any calls for the same version on one dir write the same
 * part file.
 */
package com.dalvedor.base.upgrade

import com.dalvedor.base.util.XLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.adapter.rxjava2.RetrofitManager

private const val TAG = "ApkDownloader"

/**
 * APK 下载器。支持 HTTP Range 断点续传与 SHA-256 校验，下载文件保存在 [dir]。
 *
 * 续传时以已有 part 文件长度 N 发送 `Range: bytes=N-`；服务端返回
 * `416 Range Not Satisfiable` 时删除 part 文件，改为整包 GET。
 *
 * 文件通过 SHA-256 校验才算下载完成。
 */
class ApkDownloader(private val dir: File) {

    /** 下载进度回调。onProgress 在调用 download 的线程回调，调用方需自行切线程。 */
    fun interface ProgressListener {
        /**
         * Called throttled during transfer and once more at the end; total is expectedSize when
         * positive, otherwise derived from the response length.
         */
        fun onProgress(downloaded: Long, total: Long)
    }

    /** 下载被取消。 */
    class CancelledException : IOException("download cancelled")

    /** 校验失败（已删除不完整文件）。 */
    class ChecksumMismatchException(message: String) : IOException(message)

    /**
     * The apk and part names share the "dalvedor-" prefix, which clear() and
     * deleteOtherVersions() match on. Changing it strands old files.
     */
    private fun apkFile(versionCode: Int) = File(dir, "dalvedor-$versionCode.apk")
    /**
     * This name is the apk name plus ".part", so deleteOtherVersions can keep both files of the
     * current version by exact name.
     */
    private fun partFile(versionCode: Int) = File(dir, "dalvedor-$versionCode.apk.part")

    /**
     * 获取指定版本已下载并通过校验的 APK。不存在返回 null；校验不通过时删除并返回 null。
     */
    fun findVerified(versionCode: Int, sha256: String): File? {
        val file = apkFile(versionCode)
        if (!file.isFile) return null
        /**
         * The match ignores case because sha256Of yields lowercase hex while the expected hash may
         * be given in uppercase.
         */
        val ok = sha256Of(file).equals(sha256, ignoreCase = true)
        if (ok) {
            XLog.i(TAG, "findVerified: found, versionCode=$versionCode")
        } else {
            XLog.w(TAG, "findVerified: checksum mismatch, delete, versionCode=$versionCode")
            // Only the part file is ever resumed, so a deleted apk makes the next download fetch
            // everything again.
            file.delete()
        }
        return if (ok) file else null
    }

    /**
     * 下载 APK。若已有通过校验的副本直接返回；支持断点续传；校验通过后
     * 重命名为正式文件。
     */
    @Throws(IOException::class)
    fun download(
        url: String,
        versionCode: Int,
        sha256: String,
        expectedSize: Long,
        cancelled: AtomicBoolean,
        listener: ProgressListener,
    ): File {
        XLog.i(TAG, "download: start, versionCode=$versionCode, size=$expectedSize")

        if (!dir.isDirectory && !dir.mkdirs()) {
            throw IOException("create dir failed: $dir")
        }

        findVerified(versionCode, sha256)?.let {
            XLog.i(TAG, "download: already downloaded, versionCode=$versionCode")
            // Both arguments are the file length, so the listener sees 100% even though no bytes
            // were transferred.
            listener.onProgress(it.length(), it.length()) // 报 100% 让进度条可见
            return it
        }
        // This runs after the verified check and keeps only this version's apk and part, so an
        // interrupted part for this version survives for resuming.
        deleteOtherVersions(versionCode)

        val part = partFile(versionCode)
        // For example, a 400-byte part file gives resumeFrom 400 and the header "bytes=400-".
        var resumeFrom = if (part.isFile) part.length() else 0L
        // part > total 视为脏数据，整包重拉。
        if (expectedSize > 0 && resumeFrom > expectedSize) {
            XLog.w(TAG, "download: part larger than expected, restart, part=$resumeFrom")
            part.delete(); resumeFrom = 0
        }
        val api = RetrofitManager.create(DownloadApi::class.java)

        // 第一次请求：带 Range 续传意图
        var resp = api.download(
            url,
            if (resumeFrom > 0) "bytes=$resumeFrom-" else null,
            "1",
        ).execute()

        // HTTP 416 = Range 不满足，删除分片后退回整包 GET。
        if (resp.code() == HTTP_RANGE_NOT_SATISFIABLE && resumeFrom > 0) {
            XLog.w(TAG, "download: range not satisfiable, restart from 0, part=$resumeFrom")
            // The 416 body is closed before the retry so its connection is released.
            resp.body()?.close()
            part.delete(); resumeFrom = 0
            resp = api.download(url, null, "1").execute()
        }

        if (!resp.isSuccessful) {
            resp.errorBody()?.close()
            throw IOException("HTTP ${resp.code()}")
        }
        val body = resp.body() ?: throw IOException("empty body")

        // 显式 206 才认为 server 真的接受了续传；200 = 服务端不支持或忽略
        // Range，必须整包重下，否则文件会被拼成垃圾。
        val partialSupported = resumeFrom > 0 && resp.code() == HTTP_PARTIAL_CONTENT
        // For example, with a 500-byte part and a 200 reply, resumeFrom becomes 0 and the part is
        // opened without append below, so the whole body overwrites it from byte 0.
        if (resumeFrom > 0 && !partialSupported) {
            XLog.w(TAG, "download: server ignored range, restart from 0")
            resumeFrom = 0
        }
        // total: 206 时 contentLength = 本次 range 长度 → total = resumeFrom + contentLength。
        //        200 时 contentLength = 整包长度 → total = contentLength。
        // expectedSize > 0 时直接使用 expectedSize。
        val total = if (expectedSize > 0) expectedSize else resumeFrom + body.contentLength()
        XLog.i(TAG, "download: transferring, resumeFrom=$resumeFrom, total=$total")

        var downloaded = resumeFrom
        // Starting at 0 makes the first chunk always trigger a progress callback.
        var lastProgressTs = 0L
        var completed = false
        // The cancel flag is checked only between reads, so a blocked read delays cancellation. A
        // cancelled or failed transfer leaves the part file in place for the next resume.
        body.byteStream().use { input ->
            FileOutputStream(part, partialSupported).use { output ->
                val buffer = ByteArray(BUFFER_SIZE)
                while (true) {
                    if (cancelled.get()) break
                    val n = input.read(buffer)
                    if (n < 0) { completed = true; break }
                    output.write(buffer, 0, n)
                    downloaded += n
                    val now = System.currentTimeMillis()
                    // With the 200 ms interval, a 1-second transfer produces about five
                    // intermediate callbacks, whatever the chunk count.
                    if (now - lastProgressTs >= PROGRESS_INTERVAL_MS) {
                        lastProgressTs = now
                        listener.onProgress(downloaded, total)
                    }
                }
            }
        }
        if (!completed) {
            XLog.i(TAG, "download: cancelled, downloaded=$downloaded")
            throw CancelledException()
        }
        // 最后一次报满 total
        listener.onProgress(downloaded, total)
        XLog.i(TAG, "download: transferred, bytes=$downloaded")

        // The length check runs before hashing, so a wrong-sized file is rejected without reading
        // it all. For example, a 990-byte part against an expected 1000 is deleted here.
        if (expectedSize > 0 && part.length() != expectedSize) {
            val size = part.length()
            part.delete()
            throw ChecksumMismatchException("size mismatch: $size != $expectedSize")
        }
        if (!sha256Of(part).equals(sha256, ignoreCase = true)) {
            part.delete()
            throw ChecksumMismatchException("sha256 mismatch")
        }

        val target = apkFile(versionCode)
        // Any file already under the final name is removed first so it cannot block the rename.
        target.delete()
        if (!part.renameTo(target)) throw IOException("rename failed: $part")
        XLog.i(TAG, "download: done, versionCode=$versionCode, file=${target.name}")
        return target
    }

    /** 清理全部下载缓存（正式包 + 未完成 part）。 */
    fun clear() {
        // listFiles() returns null when dir is missing, in which case nothing is deleted.
        dir.listFiles()?.forEach { f ->
            if (f.name.startsWith("dalvedor-")) {
                XLog.i(TAG, "clear: delete ${f.name}")
                f.delete()
            }
        }
    }

    /** 删除所有非 [keepVersion] 的缓存文件，避免堆积。 */
    private fun deleteOtherVersions(keepVersion: Int) {
        val keepNames = setOf(apkFile(keepVersion).name, partFile(keepVersion).name)
        dir.listFiles()?.forEach { f ->
            if (f.name !in keepNames && f.name.startsWith("dalvedor-")) {
                XLog.i(TAG, "deleteOtherVersions: delete ${f.name}")
                f.delete()
            }
        }
    }

    companion object {
        /**
         * This buffer size is used both for streaming the download and for hashing in sha256Of.
         */
        private const val BUFFER_SIZE = 64 * 1024
        private const val PROGRESS_INTERVAL_MS = 200L
        private const val HTTP_PARTIAL_CONTENT = 206
        private const val HTTP_RANGE_NOT_SATISFIABLE = 416

        /** 流式计算文件 SHA-256（小写十六进制）。 */
        @JvmStatic
        fun sha256Of(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(BUFFER_SIZE)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                }
            }
            // Formatting each Byte with %02x gives its unsigned two-digit form (for example -1
            // becomes "ff"), so a SHA-256 result is always 64 characters.
            return digest.digest().joinToString("") { "%02x".format(Locale.US, it) }
        }
    }
}
