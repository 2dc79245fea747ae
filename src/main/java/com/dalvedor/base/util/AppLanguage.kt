/*
 * Stores the user's language choice in SharedPreferences and resolves it to an effective code,
 * either zh or en. save() writes any string as given, and resolve() treats every saved value other
 * than zh or en like system.
 */
package com.dalvedor.base.util

import android.content.Context

/**
 * 应用语言选择状态。纯状态层（Context + SharedPreferences），与 UI 框架
 * 无关：保存/读取用户选择，按需 resolve 出具体语言代码。
 *
 * 未设定/system -> 设备语言映射（zh->zh，否则 en）；显式 zh/en 直接生效。
 */
object AppLanguage {

    /** 跟随系统 */
    const val SYSTEM = "system"

    /** 中文 */
    const val ZH = "zh"

    /** 英文 */
    const val EN = "en"

    /** 支持的语言选项（供 UI 选择器枚举）。 */
    val SUPPORTED: Set<String> = setOf(SYSTEM, ZH, EN)

    // ---------------------------------------------------------------
    // 偏好持久化
    // ---------------------------------------------------------------

    private const val PREFS_NAME = "app_language"
    private const val PREF_KEY_LANGUAGE = "language"

    /** 读取已保存的语言代码；未保存返回 null。 */
    @JvmStatic
    fun getSaved(context: Context): String? =
        prefs(context).getString(PREF_KEY_LANGUAGE, null)

    /** 保存语言代码（调用方负责只传 SUPPORTED 中的值） */
    @JvmStatic
    fun save(context: Context, language: String) {
        prefs(context).edit().putString(PREF_KEY_LANGUAGE, language).apply()
    }

    /**
     * 解析当前有效的语言代码（zh / en）。
     * 已保存且为 zh/en 直接使用；system/未保存按设备语言映射。
     */
    @JvmStatic
    fun resolve(context: Context): String {
        // For example, a saved "system", a saved unsupported "fr", or nothing saved all fall
        // through to the device language.
        return when (getSaved(context)) {
            ZH -> ZH
            EN -> EN
            else -> deviceLanguage(context)
        }
    }

    private fun deviceLanguage(context: Context): String {
        // Only the first configured locale counts, and only its language part, so zh-TW also maps
        // to ZH; an empty locale list yields EN.
        val language = context.resources.configuration.locales
            .let { if (it.isEmpty) null else it[0].language }
        return if (language == ZH) ZH else EN
    }

    /**
     * Going through applicationContext gives the same preference file whichever Context the caller
     * passes.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
