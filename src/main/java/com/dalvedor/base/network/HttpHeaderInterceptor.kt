/*
 * Adds the headers from every callback registered in OKHttpLayerManager to each request before it
 * proceeds.
 */
package com.dalvedor.base.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 拦截器：在请求发出前从 [OKHttpLayerManager] 收集的回调中读 header，统一注入。
 *
 * 用于注入共通 header。回调注入的 header 会覆盖请求中已有的同名 header（OkHttp 的 header()）。
 */
class HttpHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // A fresh snapshot per request, so callbacks added or removed mid-request do not affect
        // it.
        val callbacks = OKHttpLayerManager.getInstance().getHeaderCallbacks()
        if (callbacks.isEmpty()) return chain.proceed(original)

        val headerBuilder = original.newBuilder()
        callbacks.forEach { callback ->
            try {
                // header() replaces earlier values, so a later callback overrides an earlier one
                // on the same key. If a callback throws partway, headers it set earlier stay.
                callback().forEach { (key, value) ->
                    // 跳过空 key
                    if (key.isNotBlank()) headerBuilder.header(key, value)
                }
            } catch (_: Exception) {
                // 单个回调失败不阻断请求
            }
        }

        return chain.proceed(headerBuilder.build())
    }
}
