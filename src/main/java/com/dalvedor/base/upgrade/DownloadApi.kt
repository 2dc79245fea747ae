/*
 * Declares the single streaming GET used by ApkDownloader: @Streaming lets the body be read as a
 * stream rather than buffered whole, and the Range value is optional.
 */
package com.dalvedor.base.upgrade

import com.dalvedor.base.network.SkipBodyLogInterceptor
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DownloadApi {
    @Streaming
    @GET
    fun download(
        @Url url: String,
        @Header("Range") range: String?,
        @Header(SkipBodyLogInterceptor.HEADER_NO_BODY_LOG) noBodyLog: String,
    ): Call<ResponseBody>
}
