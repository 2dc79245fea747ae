/*
 * Chooses the API environment, passes its host list and fallback IPs to HostFailover, and points
 * RetrofitManager at the first host. init must run at app startup. It sets currentKey (prod while
 * switchable is false, otherwise the saved key or dev) and then calls applyHosts. switchTo saves a
 * new key and repeats applyHosts. A build-time base URL override, when present, replaces every
 * environment's host list with its single host and removes the IP fallback.
 */
package com.garterix

import android.content.Context
import android.net.Uri
import com.dalvedor.base.network.HostFailover
import com.dalvedor.base.util.XLog
import retrofit2.adapter.rxjava2.RetrofitManager

private const val TAG = "AppEnv"

/**
 * 宿主工程的 API 环境配置.
 *
 * 各环境写死可用的基础域名与对应的兜底 IP；允许切换时，环境选择持久化到 SharedPreferences，
 * 下次冷启动直接使用。构建期覆盖的基础 URL 非空时，其主机替代所有环境的域名列表。
 */
object AppEnv {

    /** 构建期覆盖的基础 URL，为空表示不覆盖 */
    private val baseUrlOverride: String? = "".trim().ifEmpty { null }

    /**
     * Uri.parse(...).host is null for a URL without a host, and then the per-environment hosts are
     * used.
     */
    private fun defaultBaseUrlHost(): String? = baseUrlOverride?.let { Uri.parse(it).host }

    /** 当前生效的环境 key（KEY_PROD / KEY_DEV） */
    @Volatile
    var currentKey: String = KEY_PROD
        /**
         * Only init and switchTo assign this, and each then calls applyHosts, so HostFailover and
         * Retrofit follow the same key.
         */
        private set

    /** 是否允许切换环境 */
    val switchable: Boolean get() = false

    /** 当前生效的基础 URL，优先使用 HostFailover 当前选中的域名 */
    val currentBaseUrl: String
        get() {
            // HostFailover's chosen host takes priority. Only when it reports none is the first
            // host of currentKey used; for example, prod with no selection gives the first prod
            // host.
            val host = HostFailover.currentHost() ?: hostsOf(currentKey).first()
            return "https://$host/"
        }

    private fun hostsOf(key: String): List<String> {
        defaultBaseUrlHost()?.let { return listOf(it) }
        // getValue throws NoSuchElementException for a key missing from HOSTS; init and switchTo
        // only pass keys that HOSTS contains.
        return HOSTS.getValue(key)
    }

    private fun applyHosts(key: String) {
        val hosts = hostsOf(key)
        // With an override the IP list is empty, so no IP fallback applies to the override host.
        HostFailover.configure(key, hosts,
            if (defaultBaseUrlHost() != null) emptyList() else FALLBACK_IPS.getValue(key))

        //刷新OKHttpClient Base url
        RetrofitManager.initBaseUrl("https://${hosts.first()}/")
    }

    /**
     * 初始化（App 启动时调用）。
     * 根据是否允许切换与已保存的持久化环境，得到最终的当前环境 key。
     */
    fun init(context: Context) {
        XLog.i(TAG, "init: start, switchable=$switchable")
        val key = if (switchable) {
            val saved = prefs(context).getString(PREF_KEY_ENV, null)
            XLog.i(TAG, "init: saved env=$saved")
            // When switching is allowed, a saved value not present in HOSTS falls back to dev, not
            // prod.
            if (saved != null && HOSTS.containsKey(saved)) saved else KEY_DEV
        } else {
            KEY_PROD
        }
        currentKey = key
        baseUrlOverride?.let {
            XLog.w(TAG, "init: baseUrl overridden at build time: $it")
        }
        applyHosts(currentKey)
        XLog.i(TAG, "init: done, env=$currentKey, baseUrl=$currentBaseUrl")
    }

    /** 切换环境并持久化；下次冷启动也会生效。仅可切换环境下可用，参数为目标环境 key。 */
    fun switchTo(context: Context, key: String) {
        XLog.i(TAG, "switchTo: start, from=$currentKey, to=$key")
        // check throws IllegalStateException and require throws IllegalArgumentException, both
        // before anything is saved or applied.
        check(switchable) { "当前包不允许切换环境" }
        require(HOSTS.containsKey(key)) { "未知环境: $key" }
        // Saved before applyHosts, so the choice is stored even if applying the hosts throws.
        prefs(context).edit().putString(PREF_KEY_ENV, key).apply()
        XLog.i(TAG, "switchTo: saved")
        currentKey = key
        applyHosts(currentKey)
        XLog.i(TAG, "switchTo: done, env=$currentKey, baseUrl=$currentBaseUrl")
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private const val PREFS_NAME = "app_env"
    private const val PREF_KEY_ENV = "env_key"
    const val KEY_DEV = "dev"
    const val KEY_PROD = "prod"

    /**
     * 各环境可用域名列表（顺序兜底），首个作为初始基础域名。
     */
    private val HOSTS: Map<String, List<String>> = mapOf(
        KEY_DEV to listOf("failover-test.example", "192.168.100.154"),
        KEY_PROD to listOf("app.service-a.example", "app.service-b.example", "app.service-c.example"),
    )

    /** 各环境的兜底 IP；空列表表示无 IP 兜底。 */
    private val FALLBACK_IPS: Map<String, List<String>> = mapOf(
        KEY_DEV to emptyList(),
        KEY_PROD to listOf("203.0.113.10")
    )
}
