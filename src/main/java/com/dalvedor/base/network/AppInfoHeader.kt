package com.dalvedor.base.network

import android.content.Context
import com.dalvedor.base.util.AppLanguage
import com.dalvedor.base.util.XLog
import org.json.JSONObject

/**
 * Stamps each outbound request with an `x-dalvedor-appinfo` JSON header
 * carrying the app's language.
 *
 * The header JSON is intentionally minimal:
 * ```json
 * { "language": "ar" }
 * ```
 */
object AppInfoHeader {

    const val HEADER_APP_INFO = "x-dalvedor-appinfo"

    /**
     * Register a header callable on the OKHttpLayerManager instance. The language
     * is resolved again each time the header is built.
     */
    @JvmStatic
    fun register(context: Context) {
        // The application context is kept because the registered lambda holds it beyond the
        // caller's lifetime.
        val ctx = context.applicationContext
        // The lambda runs each time headers are built, so a language change applies to the next
        // request without registering again.
        OKHttpLayerManager.getInstance().addHeaderCall {
            mapOf(HEADER_APP_INFO to build(ctx))
        }
        XLog.i(TAG, "register: done, language=${AppLanguage.resolve(ctx)}")
    }

    private fun build(context: Context): String =
        JSONObject().apply {
            put("language", AppLanguage.resolve(context))
        }.toString()
}

private const val TAG = "AppInfoHeader"
