/*
 * Lets a request opt out of logging by carrying a marker header. The marker is removed before the
 * request goes further, so it does not reach the server.
 */
package com.dalvedor.base.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 跳过 body 详细日志的包装拦截器。
 *
 * 当请求带有 [HEADER_NO_BODY_LOG] 时，剥离该 header 后直接 proceed（不记录日志）；
 * 否则委托给内嵌的日志拦截器处理。
 */
class SkipBodyLogInterceptor(
    private val logging: Interceptor,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        if (request.header(HEADER_NO_BODY_LOG) != null) {
            val stripped = request.newBuilder()
                .removeHeader(HEADER_NO_BODY_LOG)
                .build()
            return chain.proceed(stripped)
        }

        // Hands over the same chain, so the logging interceptor calls proceed itself.
        return logging.intercept(chain)
    }

    companion object {
        /**
         * OkHttp matches header names case-insensitively, so any casing of this name triggers the
         * skip.
         */
        const val HEADER_NO_BODY_LOG = "x-dalvedor-no-body-log"
    }
}
