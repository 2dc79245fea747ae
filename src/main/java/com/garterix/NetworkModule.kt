/*
 * Exposes HTTP calls to JavaScript: requests with JSON-described headers and body, multipart file
 * upload, and image download. Relative paths resolve against the base URL held by RetrofitManager.
 * setBaseUrl stores that base with a trailing slash; request and uploadFile resolve through
 * getFullUrl, and downloadImage repeats the same joining inline. request flattens its JSON headers
 * and body into string maps before handing them to RNNetworkBridge. Transport failures of request
 * and uploadFile resolve with a status JSON object, whereas downloadImage rejects.
 */
package com.garterix

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.dalvedor.base.imagedownloader.XImageLoader
import com.dalvedor.base.network.HttpClient
import com.dalvedor.base.util.XLog

import java.io.File

import okhttp3.OkHttpClient

import retrofit2.adapter.rxjava2.RetrofitManager

class NetworkModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "NetworkModule"
        private const val MODULE_NAME = TAG
    }

    // 从 HttpClient 单例获取
    private val httpClient: OkHttpClient = HttpClient.instance
    /**
     * LONG_OR_DOUBLE makes Gson parse untyped JSON numbers as Long when the text parses as a long
     * integer, and as Double otherwise. The body conversion in request depends on this to keep
     * integer IDs exact.
     */
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    /**
     * 设置基础 URL
     * @param url 基础 URL，例如 "https://api.example.com/" 或 "http://192.168.1.100:8080"
     */
    @ReactMethod
    fun setBaseUrl(url: String) {
        // 确保 URL 以 "/" 结尾，这是 Retrofit 的要求
        val normalizedUrl = if (url.endsWith("/")) url else "$url/"
        
        // 使用 RetrofitManager 初始化 baseUrl（SDK 已封装）
        RetrofitManager.initBaseUrl(normalizedUrl)
        
        // getFullUrl and downloadImage read RetrofitManager.baseUrl on every call, so a new base
        // only affects calls made after this one.
        XLog.d(TAG, "Base URL set to: $normalizedUrl (RetrofitManager)")
    }

    /**
     * 将相对路径转换为完整 URL
     * 使用 RetrofitManager 的 baseUrl（SDK 已封装）
     * @param url 可能是相对路径或完整 URL
     * @return 完整 URL
     */
    private fun getFullUrl(url: String): String {
        // 如果已经是完整 URL（以 http:// 或 https:// 开头），直接返回
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url
        }
        
        // 从 RetrofitManager 获取 baseUrl（SDK 已管理）
        val baseUrl = RetrofitManager.baseUrl.trimEnd('/')
        
        // 如果是相对路径，与 baseUrl 拼接
        return if (url.startsWith("/")) {
            "$baseUrl$url"
        } else {
            "$baseUrl/$url"
        }
    }

    override fun getName(): String = MODULE_NAME

    /**
     * Errors reported through failedCallback resolve rather than reject, with a JSON string
     * holding statusCode and message, so JS must inspect the resolved value. Only exceptions
     * thrown inside this method reject, with REQUEST_ERROR.
     */
    @ReactMethod
    fun request(
        url: String,
        method: String,
        headersJson: String?,
        bodyJson: String?,
        promise: Promise
    ) {
        try {
            // 将相对路径转为完整 URL
            val fullUrl = getFullUrl(url)
            XLog.d(TAG, "Request: $method $fullUrl (original: $url)")
            
            // The method is matched without regard to case, so "get" passes. Anything other than
            // GET or POST is rejected before headers or body are parsed.
            val httpMethod = method.uppercase()
            if (httpMethod != "GET" && httpMethod != "POST") {
                promise.reject("UNSUPPORTED_METHOD", "Only GET and POST methods are supported")
                return
            }
            
            // 解析 headers（从 JSON 字符串转为 Map）
            val headers = HashMap<String, String>()
            // Headers JSON that fails to parse is logged, and the request continues with no
            // headers. Entries with non-string keys or null values are dropped, and every other
            // value is turned into its text.
            if (!headersJson.isNullOrBlank()) {
                try {
                    val headersMap = gson.fromJson(headersJson, Map::class.java) as? Map<*, *>
                    headersMap?.forEach { (key, value) ->
                        if (key is String && value != null) {
                            headers[key] = value.toString()
                        }
                    }
                } catch (e: Exception) {
                    XLog.w(TAG, "Parse headers JSON failed: ${e.message}")
                }
            }
            
            // 解析 body（从 JSON 字符串转为 Map）
            val body = HashMap<String, String>()
            // The body becomes a String-to-String map. Numbers, booleans and strings become their
            // text, and nested objects and arrays are re-serialized as JSON, so {"tags":["a"]}
            // gives tags = ["a"].
            if (!bodyJson.isNullOrBlank()) {
                try {
                    val bodyMap = gson.fromJson(bodyJson, Map::class.java) as? Map<*, *>
                    bodyMap?.forEach { (key, value) ->
                        if (key is String && value != null) {
                            body[key] = when (value) {
                                is Number -> {
                                    // 数字转为字符串（ID 通常是整数，需要保持精度）
                                    val doubleValue = value.toDouble()
                                    // Integral values lose their decimal part: 42 (Long) gives
                                    // "42" and 4.0 (Double) gives "4", while 2.5 stays "2.5".
                                    if (doubleValue == value.toLong().toDouble()) {
                                        // 整数：转为长整型字符串，避免大整数精度丢失
                                        value.toLong().toString()
                                    } else {
                                        // 浮点数：转为字符串
                                        value.toString()
                                    }
                                }
                                is Boolean -> value.toString()
                                is Map<*, *>, is List<*> -> gson.toJson(value)
                                else -> value.toString()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A body that fails to parse leaves the map empty, and the request is still
                    // sent.
                    XLog.w(TAG, "Parse body JSON failed: ${e.message}")
                }
            }
            
            // 使用 RNNetworkBridge 处理请求
            RNNetworkBridge.httpCall(
                method = httpMethod,
                url = fullUrl,
                headers = headers,
                body = body,
                successCallback = { responseJson ->
                    XLog.d(TAG, "RNNetworkBridge success, response: $responseJson")
                    promise.resolve(responseJson)
                },
                failedCallback = { statusCode, errorMsg ->
                    XLog.e(TAG, "RNNetworkBridge failed: code=$statusCode, msg=$errorMsg")
                    promise.resolve(gson.toJson(mapOf("statusCode" to statusCode, "message" to errorMsg)))
                }
            )
        } catch (e: Exception) {
            // Reached only by exceptions thrown while preparing or starting the call, such as from
            // getFullUrl or from httpCall itself.
            XLog.e(TAG, "Request failed", e)
            promise.reject("REQUEST_ERROR", e.message ?: "Unknown error", e)
        }
    }

    // 走 RNNetworkBridge.uploadFile（multipart）；响应 JSON 原样 resolve，由 JS 端解析。
    @ReactMethod
    fun uploadFile(url: String, filePath: String, fieldName: String, mimeType: String, promise: Promise) {
        XLog.i(TAG, "uploadFile: start, url=$url")
        try {
            val file = File(filePath)
            // A missing path or a directory is rejected with FILE_NOT_FOUND before any upload
            // starts.
            if (!file.isFile) {
                XLog.e(TAG, "uploadFile: file not found, path=$filePath")
                promise.reject("FILE_NOT_FOUND", "file not found: $filePath")
                return
            }
            // Relative upload URLs resolve the same way as in request, and upload failures
            // likewise resolve with statusCode and message JSON instead of rejecting.
            val fullUrl = getFullUrl(url)
            RNNetworkBridge.uploadFile(
                url = fullUrl,
                fieldName = fieldName,
                file = file,
                mimeType = mimeType,
                successCallback = { responseJson ->
                    XLog.i(TAG, "uploadFile: done, url=$url")
                    promise.resolve(responseJson)
                },
                failedCallback = { statusCode, errorMsg ->
                    XLog.e(TAG, "uploadFile: failed, code=$statusCode, msg=$errorMsg")
                    promise.resolve(gson.toJson(mapOf("statusCode" to statusCode, "message" to errorMsg)))
                },
            )
        } catch (e: Exception) {
            XLog.e(TAG, "uploadFile: failed", e)
            promise.reject("UPLOAD_ERROR", e.message ?: "Unknown error", e)
        }
    }

    /**
     * 下载图片
     * 使用 XImageLoader 进行下载
     * @param imageUrl 图片 URL（可以是相对路径或完整 URL）
     * @param promise 返回下载后的文件路径
     */
    @ReactMethod
    fun downloadImage(imageUrl: String, promise: Promise) {
        try {
            // 将相对路径转为完整 URL（如果需要）
            val fullUrl = if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                // Uses the same joining rule as getFullUrl: absolute URLs pass through, and
                // relative ones get exactly one slash after the trimmed base.
                imageUrl
            } else {
                // 从 RetrofitManager 获取 baseUrl（SDK 已管理）
                val baseUrl = RetrofitManager.baseUrl.trimEnd('/')
                if (imageUrl.startsWith("/")) {
                    "$baseUrl$imageUrl"
                } else {
                    "$baseUrl/$imageUrl"
                }
            }
            
            // On success the promise resolves with the file path reported by XImageLoader. On
            // failure it rejects with DOWNLOAD_ERROR and the message, and the error code appears
            // only in the log.
            XLog.d(TAG, "Download image from: $fullUrl (original: $imageUrl)")
            
            // 使用 XImageLoader 下载图片
            XImageLoader.downloadImage(
                imageUrl = fullUrl,
                successCallback = { filePath ->
                    XLog.d(TAG, "Image downloaded successfully to: $filePath")
                    promise.resolve(filePath)
                },
                failureCallback = { errorCode, errorMsg ->
                    XLog.e(TAG, "Image download failed: code=$errorCode, msg=$errorMsg")
                    promise.reject("DOWNLOAD_ERROR", "Failed to download image: $errorMsg")
                }
            )
        } catch (e: Exception) {
            XLog.e(TAG, "Download image error", e)
            promise.reject("DOWNLOAD_ERROR", e.message ?: "Unknown error", e)
        }
    }
}
