package com.dalvedor.base.network

import android.content.Context
import com.dalvedor.base.util.AppConfig
import com.dalvedor.base.util.XLog
import java.net.InetAddress
import kotlin.jvm.JvmStatic
import kotlin.jvm.Volatile

/**
 * Central hub for OKHttp host-level failover: live config (envKey + ordered hosts +
 * fallback IPs), the current-host selector, and TLS trust relaxations for raw-IP literal
 * hostnames.
 */
object HostFailover {

    /**
     * Configure failover: persists the selected host per environment and derives
     * [insecureHosts] from the IP-literal entries in [hosts].
     *
     * @param envKey short id used as the SharedPreferences key suffix so different
     *   environments don't share each other's "current host"
     * @param hosts ordered (primary first, then backups)
     * @param fallbackIps IP literals, resolved into [Config.fallbackIps]
     */
    @JvmStatic
    fun configure(envKey: String, hosts: List<String>, fallbackIps: List<String>) {
        XLog.i(TAG, "configure: env=$envKey, hosts=$hosts, fallbackIps=$fallbackIps")
        // One preferences file serves all environments. The key suffix keeps each one's current
        // host apart, e.g. env "prod" uses "current_prod".
        val prefs = AppConfig.requireApplicationContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val store = object : HostSelector.Store {
            private val key = "current_$envKey"
            override fun load(): String? = prefs.getString(key, null)
            override fun save(host: String) { prefs.edit().putString(key, host).apply() }
        }
        // getByName on an IP literal only parses it. A non-literal entry would be resolved through
        // DNS, blocking the caller, and an unresolvable one throws before any state changes.
        val resolved = fallbackIps.map { InetAddress.getByName(it) }
        // insecureHosts is written before config, so a thread that reads the new config also sees
        // the matching set.
        insecureHosts = hosts.filter { isIpLiteral(it) }.toSet()
        config = Config(
            envKey = envKey,
            selector = HostSelector(hosts, store),
            fallbackIps = resolved
        )
        XLog.i(TAG, "configure: done, current=${config?.selector?.current()}, insecureHosts=$insecureHosts")
    }

    /** Current selected host, e.g. for logging; null before [configure] ran. */
    @JvmStatic
    fun currentHost(): String? = config?.selector?.current()

    class Config(
        val envKey: String,
        val selector: HostSelector,
        val fallbackIps: List<InetAddress>
    ) {
        val hosts: List<String> get() = selector.hosts
    }

    /**
     * This is null until configure runs, and each call replaces it whole.
     */
    @Volatile var config: Config? = null
        private set

    /**
     * Hostnames in this set have their TLS certificate checked against the configured
     * named hosts instead of the IP literal itself. Populated automatically
     * from any host that's a raw IP literal in [configure] and replaced on each call.
     */
    @Volatile var insecureHosts: Set<String> = emptySet()
        private set

    /**
     * Dotted quads of 1–3 digits match without a range check, e.g. 999.1.1.1. Any colon is taken
     * as IPv6, so "host:port" also counts.
     */
    private fun isIpLiteral(host: String): Boolean =
        host.matches(Regex("""\d{1,3}(\.\d{1,3}){3}""")) || host.contains(':')
}

/**
 * File-private, so it does not clash with the interceptor's own tag.
 */
private const val TAG = "HostFailover"

private const val PREFS_NAME = "host_failover"
