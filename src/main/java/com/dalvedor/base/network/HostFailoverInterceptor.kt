/*
 * Retries a request across the configured alternative hosts, then once more through a client whose
 * DNS is pinned to fixed IPs. intercept asks the selector for the candidate order and proceeds
 * with each host swapped into the URL. Each result goes back to the selector, which keeps a
 * working host as current and cools down a failing one. Control passes to tryFallbackIp when the
 * candidates run out or FailoverPolicy refuses another attempt. The fallback runs outside the
 * chain, on a client from the injected ipClient factory.
 */
package com.dalvedor.base.network

import com.dalvedor.base.util.XLog
import java.io.IOException
import java.net.InetAddress
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

private const val TAG = "HostFailover"

/**
 * 域名故障转移拦截器。
 *
 * 对 [HostFailover] 配置的主机做「可用性探测 + 故障切换」，有两阶段：
 *  - 阶段一（域名轮询）：按 [HostSelector] 的候选顺序逐个真实请求；某域名失败（IOException）
 *    则标记不可达、换下一个，全部失败才进入阶段二。成功的域名会粘住，供后续请求直接使用。
 *  - 阶段二（固定 IP）：全部域名都连不上时，保留原主机名，但把 DNS 换成配置的固定 IP 重试一次。
 *
 * 未配置 [HostFailover] 或请求主机不在配置内时直接透传。
 *
 * ⚠️ **校验要点**：阶段二请求仍使用真实主机名，证书须接受该主机名。
 */
class HostFailoverInterceptor(
    private val ipClient: (List<InetAddress>) -> OkHttpClient,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val config = HostFailover.config ?: return chain.proceed(original)
        if (original.url.host !in config.hosts) return chain.proceed(original)

        // ---- 阶段一：域名轮询 ----
        var lastError: IOException? = null
        // Computed once per request. For hosts [a, b, c] with current b and a failed recently, the
        // order is [b, c, a].
        val candidates = config.selector.candidates()
        candidates.forEachIndexed { index, host ->
            val attemptRequest = original.withHost(host)
            try {
                val response = chain.proceed(attemptRequest)
                // onSuccess returns true only when the host differs from current, so this logs
                // only on a switch; index equals the number of earlier candidates that failed.
                if (config.selector.onSuccess(host)) {
                    XLog.i(TAG, "switched to $host after $index failed attempt(s), path=${original.url.encodedPath}")
                }
                // forEachIndexed is inline, so this return leaves intercept itself, not just the
                // lambda.
                return response
            } catch (e: IOException) {
                lastError = e
                config.selector.onFailure(host)
                // 末项或 FailoverPolicy 不允许重试时，不再切下一个域名，直接落到阶段二
                val hasNext = index < candidates.size - 1
                val canFailover = hasNext && FailoverPolicy.canRetry(original.method, e, chain.call().isCanceled())
                XLog.w(TAG, "request failed on $host: ${e.javaClass.simpleName}: ${e.message}, path=${original.url.encodedPath}, ${if (canFailover) "try next" else "no retry"}")
                if (!canFailover) {
                    // Returns from intercept, so any remaining candidates are not tried.
                    return tryFallbackIp(config, original, e, chain)
                }
            }
        }

        // ---- 阶段二：固定 IP ----
        return tryFallbackIp(config, original, lastError ?: IOException("no host available"), chain)
    }

    /**
     * 阶段二：用当前首选域名改走已配置的固定 IP 重试一次；
     * 失败时把固定 IP 的异常挂到 [error] 的 suppressed，再抛出 [error]。
     */
    private fun tryFallbackIp(
        config: HostFailover.Config,
        original: Request,
        error: IOException,
        chain: Interceptor.Chain,
    ): Response {
        // onFailure never changes current, so this is the last successful or persisted host, not
        // necessarily the host tried last.
        val host = config.selector.current()
        if (config.fallbackIps.isEmpty() ||
            !FailoverPolicy.canRetry(original.method, error, chain.call().isCanceled())
        ) throw error
        XLog.w(TAG, "all hosts failed, try fallback ip for $host, path=${original.url.encodedPath}")
        return try {
            // The request goes through a separate client, not chain.proceed. Its hostname stays
            // the configured one, so only name resolution changes.
            val response = ipClient(config.fallbackIps).newCall(original.withHost(host)).execute()
            XLog.i(TAG, "fallback ip succeeded for $host")
            response
        } catch (ipError: IOException) {
            XLog.e(TAG, "fallback ip failed for $host", ipError)
            // The thrown exception keeps the phase-one cause, with the fixed-IP failure attached
            // to it.
            error.addSuppressed(ipError)
            throw error
        }
    }

    /**
     * 把请求的主机名替换为 [host]；主机名相同时原样返回。
     */
    private fun Request.withHost(host: String): Request {
        // Returns the same instance when nothing changes, so the request is not rebuilt.
        if (url.host == host) return this
        return newBuilder().url(url.newBuilder().host(host).build()).build()
    }

    /**
     * 固定返回给定 IP 的 [Dns]；用于阶段二。
     */
    class FixedIpDns(private val ips: List<InetAddress>) : Dns {
        /**
         * Ignores hostname, so every name resolves to the same list, while TLS and the Host header
         * still use the real name.
         */
        override fun lookup(hostname: String): List<InetAddress> = ips
    }
}
