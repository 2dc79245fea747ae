/*
 * Forwards each OkHttp logging line to XLog at debug level with the tag "OKHttp".
 */
package com.dalvedor.base.network

import com.dalvedor.base.util.XLog
import okhttp3.logging.HttpLoggingInterceptor

/**
 * [HttpLoggingInterceptor.Logger] 实现，把 OkHttp 日志输出到 [XLog]。
 */
class HttpLogger : HttpLoggingInterceptor.Logger {

    override fun log(message: String) {
        XLog.d("OKHttp", message)
    }
}
