/*
 * Sends HTTP requests and multipart file uploads through a Retrofit-built IRNNetworkInterface,
 * running each blocking call inside an XAsyncTask. Results reach the caller only through the two
 * callbacks: the response string on success, or an error code and message on failure.
 */
package com.garterix

import com.dalvedor.base.async.XAsyncTask
import com.dalvedor.base.util.XLog

import java.io.File
import java.util.HashMap

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

import retrofit2.adapter.rxjava2.RetrofitManager

private const val TAG = "RNNetworkBridge"

/**
 * 网络请求桥接类
 */
object RNNetworkBridge {

    fun httpCall(
        method: String,
        url: String,
        headers: HashMap<String, String>,
        body: HashMap<String, String>,
        successCallback: (String) -> Unit,
        failedCallback: (Int, String) -> Unit
    ) {
        XLog.d(TAG, "httpCall: method=$method, url=$url")

        val api = RetrofitManager.create(IRNNetworkInterface::class.java)

        XAsyncTask.create {
            // Method matching ignores case, so "get" becomes "GET" and uses httpGet without the
            // body. Every other verb, such as "PUT" or "DELETE", goes through httpPost with the
            // body map.
            when (method.uppercase()) {
                "GET" -> api.httpGet(url, headers).blockingFirst()
                else -> api.httpPost(url, headers, body).blockingFirst()
            }
        }
            .onSuccess { response -> successCallback(response) }
            .onFailed { e ->
                XLog.e(TAG, "httpCall failed", e)
                // The error code passed here is always 0, and a null exception message becomes an
                // empty string.
                failedCallback(0, e.message ?: "")
            }
            .start()
    }

    fun uploadFile(
        url: String,
        fieldName: String,
        file: File,
        mimeType: String,
        successCallback: (String) -> Unit,
        failedCallback: (Int, String) -> Unit
    ) {
        XLog.i(TAG, "uploadFile: start, url=$url, file=${file.name}, bytes=${file.length()}")

        val api = RetrofitManager.create(IRNNetworkInterface::class.java)

        XAsyncTask.create {
            // toMediaTypeOrNull returns null for an unparsable mimeType instead of throwing, so
            // the part is then built without a content type.
            val requestBody: RequestBody = file.asRequestBody(mimeType.toMediaTypeOrNull())
            val part: MultipartBody.Part = MultipartBody.Part.createFormData(fieldName, file.name, requestBody)
            // The upload sends an empty header map, and the part's filename is the local file's
            // name.
            api.httpUploadFile(url, hashMapOf(), part).blockingFirst()
        }
            .onSuccess { response ->
                XLog.i(TAG, "uploadFile: done, url=$url")
                successCallback(response)
            }
            .onFailed { e ->
                XLog.e(TAG, "uploadFile: failed, url=$url", e)
                failedCallback(0, e.message ?: "")
            }
            .start()
    }
}
