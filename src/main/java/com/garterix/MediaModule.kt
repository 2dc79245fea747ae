/*
 * Bridges two image tasks to JavaScript: picking one image with the system photo picker and
 * re-encoding it as a size-capped JPEG in the cache directory, and writing base64 image bytes into
 * the shared Pictures collection. pickImage starts a pick and parks its promise in pickPromise.
 * The result comes back through the activity event listener registered in init, which hands the
 * URI to compressPicked so that compressToJpeg runs on a background task. Saving runs
 * insertIntoGallery on a separate task, and invalidate cancels both tasks and unregisters the
 * listener.
 */
package com.garterix

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.dalvedor.base.async.XAsyncTask
import com.dalvedor.base.util.XLog

import java.io.File
import java.io.FileOutputStream

import kotlin.math.max

/**
 * 媒体相关能力：选图 + 压缩（pickImage）、保存图片到相册（saveImageToGallery）。
 *
 * pickImage 走系统 Photo Picker（ActivityResultContracts.PickVisualMedia），
 * 压缩异步执行（采样 + 缩放 + JPEG 质量递减到 1.5MB 以内），结果落到缓存目录返回给 JS 端。
 *
 * saveImageToGallery 把 base64 写进 MediaStore（Pictures/DalveDor）。
 */
class MediaModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "MediaModule"
        private const val MODULE_NAME = TAG

        /**
         * onActivityResult matches this code to tell this module's picker result apart from other
         * results delivered to the same activity.
         */
        private const val REQUEST_PICK_IMAGE = 42051 // Photo Picker 请求码
        private const val MAX_IMAGE_SIDE = 1600 // 长边限制
        /**
         * The written file's length in bytes is compared against this value, and a larger file is
         * re-encoded at lower quality until the quality floor is reached.
         */
        private const val MAX_IMAGE_BYTES = 1_500_000L // 1.5MB
        private const val JPEG_QUALITY = 85 // 初始质量
        /**
         * The loop stops once quality is at or below this value. Because quality drops by 10 from
         * 85, the last pass runs at 45, not 50.
         */
        private const val MIN_JPEG_QUALITY = 50 // 质量下限
        /**
         * Every file in this directory is deleted at the start of each compression, so a path
         * returned by an earlier pick no longer exists after the next one.
         */
        private const val PICK_DIR = "picked_images" // 缓存子目录
        private const val GALLERY_DIR = "DalveDor" // 相册 Pictures 下的子目录
    }

    /**
     * Holds the promise of the pick still waiting for the picker, and at most one is held. It is
     * cleared before being settled, so a repeated result cannot settle it twice.
     */
    private var pickPromise: Promise? = null
    /**
     * Held so that a new pick or invalidate can cancel a compression that is still running.
     */
    private var compressTask: XAsyncTask<*>? = null
    private var saveTask: XAsyncTask<*>? = null

    /**
     * Results for other request codes, or results arriving when no pick is pending, are ignored.
     * parseResult yields null when the user backs out, and that resolves the promise with null
     * instead of rejecting it.
     */
    private val activityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != REQUEST_PICK_IMAGE) return
            val promise = pickPromise ?: return
            pickPromise = null
            val uri = ActivityResultContracts.PickVisualMedia().parseResult(resultCode, data)
            if (uri == null) {
                XLog.i(TAG, "pickImage: cancelled by user")
                promise.resolve(null)
                return
            }
            XLog.i(TAG, "pickImage: picked, compressing")
            compressPicked(uri, promise)
        }
    }

    init {
        reactContext.addActivityEventListener(activityEventListener)
    }

    override fun getName(): String = MODULE_NAME

    /**
     * Launches the picker with startActivityForResult rather than a registered launcher, so the
     * result only returns through activityEventListener. The promise is settled there, or here if
     * launching throws.
     */
    @ReactMethod
    fun pickImage(promise: Promise) {
        XLog.i(TAG, "pickImage: start")
        try {
            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                XLog.e(TAG, "pickImage: no activity")
                promise.reject("NO_ACTIVITY", "无法获取当前Activity")
                return
            }
            // A pick that is still waiting is rejected with PICK_REPLACED so its JS caller is not
            // left hanging, and the new promise takes its place.
            pickPromise?.reject("PICK_REPLACED", "another pick started")
            pickPromise = promise
            val contract = ActivityResultContracts.PickVisualMedia()
            val intent = contract.createIntent(
                activity,
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
            )
            activity.startActivityForResult(intent, REQUEST_PICK_IMAGE)
            XLog.i(TAG, "pickImage: picker launched, action=${intent.action}")
        } catch (e: Exception) {
            // Cleared before rejecting so the listener cannot later settle a promise that has
            // already been rejected.
            pickPromise = null
            XLog.e(TAG, "pickImage: failed", e)
            promise.reject("PICK_IMAGE_ERROR", e.message, e)
        }
    }

    /** 把 base64 图片保存到相册 Pictures/DalveDor。resolve(true)。需要 Android 10+。 */
    @ReactMethod
    fun saveImageToGallery(base64: String, displayName: String, mimeType: String, promise: Promise) {
        XLog.i(TAG, "saveImageToGallery: start, name=$displayName, mime=$mimeType")
        // MediaStore IS_PENDING 机制要求 Android 10+，更低版本不支持（不走 legacy 存储降级）
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            XLog.w(TAG, "saveImageToGallery: not supported below Android 10, sdk=${Build.VERSION.SDK_INT}")
            promise.reject("SAVE_NOT_SUPPORTED", "save to gallery requires Android 10+")
            return
        }
        // A save started while another is still running cancels the earlier task.
        saveTask?.cancel()
        saveTask = XAsyncTask.create { insertIntoGallery(reactApplicationContext, base64, displayName, mimeType) }
            .onSuccess { uri ->
                XLog.i(TAG, "saveImageToGallery: done, uri=$uri")
                // Only true reaches JS; the content URI of the new entry is logged but not
                // returned.
                promise.resolve(true)
            }
            .onFailed { error ->
                XLog.e(TAG, "saveImageToGallery: failed", error)
                promise.reject("SAVE_IMAGE_ERROR", error.message, error)
            }
            .start()
    }

    private fun compressPicked(uri: Uri, promise: Promise) {
        // A newer pick's compression replaces any earlier one that is still running.
        compressTask?.cancel()
        compressTask = XAsyncTask.create { compressToJpeg(reactApplicationContext, uri) }
            .onSuccess { file ->
                XLog.i(TAG, "pickImage: done, file=${file.name}, bytes=${file.length()}")
                // The size is the file length in bytes, passed as a double. mimeType is fixed
                // because compressToJpeg only writes JPEG.
                val result = Arguments.createMap().apply {
                    putString("path", file.absolutePath)
                    putDouble("size", file.length().toDouble())
                    putString("mimeType", "image/jpeg")
                }
                promise.resolve(result)
            }
            .onFailed { error ->
                XLog.e(TAG, "pickImage: compress failed", error)
                promise.reject("PICK_IMAGE_ERROR", error.message, error)
            }
            .start()
    }

    /** 采样 → 缩放 → JPEG 压缩到 MAX_IMAGE_BYTES 以内，写入缓存目录。 */
    private fun compressToJpeg(ctx: Context, uri: Uri): File {
        val resolver = ctx.contentResolver
        // 先只读尺寸，算采样倍数
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only outWidth and outHeight are filled. If the stream
        // cannot be opened or decoded they stay non-positive, and the check below reports "not an
        // image".
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IllegalArgumentException("not an image")
        }
        // 采样：边长除以 2 的整数倍，直到不超过 MAX_IMAGE_SIDE*2（仍需再精缩放）
        var sample = 1
        // Doubles the sample while halving again would still leave the long side at least
        // MAX_IMAGE_SIDE, so the decode stays above the target and the exact scale below finishes
        // the job. For 6000x4000, 6000/2=3000 passes and 6000/4=1500 stops, giving sample 2 and
        // about 3000x2000.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_IMAGE_SIDE) {
            sample *= 2
        }
        // The URI is opened again because the bounds pass consumed the first stream.
        var bitmap = resolver.openInputStream(uri)?.use {
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            BitmapFactory.decodeStream(it, null, opts)
        } ?: throw IllegalArgumentException("decode image failed")
        // 再精缩放到长边 ≤ MAX_IMAGE_SIDE
        val side = max(bitmap.width, bitmap.height)
        // Both sides use one ratio to keep the aspect ratio, and the results are truncated.
        // 3000x2000 gives a ratio of 0.5333 and an output of 1600x1066.
        if (side > MAX_IMAGE_SIDE) {
            val ratio = MAX_IMAGE_SIDE.toFloat() / side
            val w = (bitmap.width * ratio).toInt()
            val h = (bitmap.height * ratio).toInt()
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true)
        }
        XLog.i(TAG, "compressToJpeg: source=${bounds.outWidth}${bounds.outHeight}, output=${bitmap.width}${bitmap.height}")

        val dir = File(ctx.cacheDir, PICK_DIR).apply { mkdirs() }
        // 清掉旧文件
        dir.listFiles()?.forEach { it.delete() }

        val file = File(dir, "picked_${System.currentTimeMillis()}.jpg")
        var quality = JPEG_QUALITY
        // Rewrites the same file at qualities 85, 75, 65, 55 and 45. It returns as soon as the
        // size is within MAX_IMAGE_BYTES, or after the 45 pass whatever the size.
        while (true) {
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            }
            if (file.length() <= MAX_IMAGE_BYTES || quality <= MIN_JPEG_QUALITY) {
                return file
            }
            XLog.d(TAG, "compressToJpeg: ${file.length()} bytes at quality=$quality, retry lower")
            quality -= 10
        }
    }

    /** 解 base64 → MediaStore 插入（IS_PENDING 模式）→ 写入 → 完成事务，返回 uri。 */
    private fun insertIntoGallery(ctx: Context, base64: String, displayName: String, mimeType: String): Uri {
        // Malformed base64 throws here, so the save task fails before any MediaStore entry is
        // created.
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        // Only image/png gets a png extension. Every other mime type is named .jpg, while
        // MIME_TYPE keeps the value that was passed in.
        val ext = if (mimeType == "image/png") "png" else "jpg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$displayName.$ext")
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + GALLERY_DIR)
            put(MediaStore.Images.Media.IS_PENDING, 1) // 事务中，相册暂不可见
        }
        val resolver = ctx.contentResolver
        // The entry is created with IS_PENDING set, so other apps cannot see it until the update
        // below clears the flag.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("MediaStore insert failed")
        // 事务：写字节 + 清 IS_PENDING（失败回滚删除）
        try {
            resolver.openOutputStream(uri)?.use { it.write(bytes) }
                ?: throw IllegalArgumentException("open output stream failed")
            // Clearing values first means the update sends only IS_PENDING=0 rather than rewriting
            // the name and path.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            return uri
        } catch (e: Exception) {
            // Any failure after insertion, including a null output stream, removes the pending
            // entry before rethrowing, so the error reaches onFailed.
            resolver.delete(uri, null, null) // 回滚：不留半条
            throw e
        }
    }

    /**
     * Called when the bridge tears the module down. Removing the listener stops a late picker
     * result from reaching this instance.
     */
    override fun invalidate() {
        XLog.i(TAG, "invalidate: cancel tasks")
        compressTask?.cancel()
        saveTask?.cancel()
        reactApplicationContext.removeActivityEventListener(activityEventListener)
        super.invalidate()
    }
}
