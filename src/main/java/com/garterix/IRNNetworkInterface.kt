/*
 * Declares Retrofit calls whose caller supplies the full URL and headers for each request, with
 * every response delivered as a String Observable: a GET, a POST whose body is a map, and a
 * multipart single-file upload.
 */
package com.garterix

import io.reactivex.Observable
import java.util.HashMap
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

interface IRNNetworkInterface {
    @GET
    fun httpGet(@Url url: String, @HeaderMap header: HashMap<String, String>): Observable<String>

    @POST
    fun httpPost(
        @Url url: String,
        @HeaderMap header: HashMap<String, String>,
        @Body requestBody: HashMap<String, String>
    ): Observable<String>

    @Multipart
    @POST
    fun httpUploadFile(@Url url: String, @HeaderMap header: HashMap<String, String>, @Part file: MultipartBody.Part): Observable<String>
}
