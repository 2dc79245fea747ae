/*
 * Builds Retrofit service proxies sharing HttpClient.instance, scalar-then-Gson converters and
 * RxJava2CallAdapterFactoryEx, with a fresh Retrofit built on every create call.
 */
package retrofit2.adapter.rxjava2

import com.dalvedor.base.network.HttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object RetrofitManager {
    var baseUrl = "https://172.20.10.12/"

    fun initBaseUrl(url: String) {
        baseUrl = url
    }

    // The base URL is only applied when it looks like an http(s) URL
    private operator fun get(baseUrl: String): Retrofit {
        val builder = Retrofit.Builder()
            .client(HttpClient.instance)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactoryEx.create())
        if (baseUrl.isNotEmpty() && baseUrl.startsWith("http://") || baseUrl.startsWith("https://")) {
            builder.baseUrl(baseUrl)
        }
        return builder.build()
    }

    fun <T> create(cls: Class<T>, baseUrl: String): T {
        return get(baseUrl).create(cls)
    }

    /**
     * Reads baseUrl at call time, so initBaseUrl only affects services created afterwards.
     */
    fun <T> create(cls: Class<T>): T {
        return get(baseUrl).create(cls)
    }

}
