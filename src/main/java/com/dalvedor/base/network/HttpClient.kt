/*
 * Builds the app's OkHttp clients from one lazily created base that holds the TLS setup, timeouts
 * and three interceptors. instance derives from base with HostFailoverInterceptor added in front.
 * ipClient derives clients with pinned DNS for the fallback. Fallback clients come from base, not
 * instance, so they carry the same TLS and interceptors but no failover interceptor. A fixed-IP
 * retry therefore cannot start another failover round.
 */
package com.dalvedor.base.network

import com.dalvedor.base.util.AppConfig
import java.net.InetAddress
import javax.net.ssl.SSLContext
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * OkHttp 客户端单例。
 *
 * 构造包含：
 *  - 自定义 X509TrustManager 与 HostnameVerifier（[HostAwareTrustManager]）
 *  - 连接 / 读写超时
 *  - [DeviceInfoInterceptor]
 *  - [HttpHeaderInterceptor]：回调注入 header
 *  - [SkipBodyLogInterceptor]：包裹 HttpLoggingInterceptor
 */
object HttpClient {
  /**
   * Applies to the connect phase only; reads and writes each get 30 seconds.
   */
  val CONNECT_TIMEOUT: Duration = 8.toDuration(DurationUnit.SECONDS)
  val READ_WRITE_TIMEOUT: Duration = 30.toDuration(DurationUnit.SECONDS)

  private val trustManager = HostAwareTrustManager()

  /** 基础客户端（SSL/超时/拦截器），懒初始化。供主客户端与固定 IP 兜底客户端复用。 */
  private val base: OkHttpClient by lazy {
    val sslContext = SSLContext.getInstance("TLS").apply {
      // A null key manager and random source mean the defaults; peer trust is decided only by
      // trustManager.
      init(null, arrayOf(trustManager), null)
    }

    val loggingInterceptor = HttpLoggingInterceptor(HttpLogger()).apply {
      // BODY logs headers and full bodies unless SkipBodyLogInterceptor bypasses logging for a
      // request.
      level = HttpLoggingInterceptor.Level.BODY
    }

    OkHttpClient.Builder()
      .sslSocketFactory(sslContext.socketFactory, trustManager)
      .hostnameVerifier(HostAwareTrustManager.Verifier())
      .connectTimeout(CONNECT_TIMEOUT)
      .writeTimeout(READ_WRITE_TIMEOUT)
      .readTimeout(READ_WRITE_TIMEOUT)
      .addInterceptor(DeviceInfoInterceptor(AppConfig.requireApplicationContext()))
      .addInterceptor(HttpHeaderInterceptor())
      .addInterceptor(SkipBodyLogInterceptor(loggingInterceptor))
      .build()
  }

  /** 应用级客户端：基础能力 + 域名故障转移 [HostFailoverInterceptor]（未配置时透传）。 */
  val instance: OkHttpClient by lazy {
    // Index 0 makes failover the outermost application interceptor, so each host attempt passes
    // through the device-info, header and logging interceptors again.
    base.newBuilder()
      .apply { interceptors().add(0, HostFailoverInterceptor(::ipClient)) }
      .build()
  }

  // 固定 IP 兜底客户端按 IP 列表缓存；列表变则重建（复用基础客户端的配置）。
  @Volatile
  private var ipClientCache: Pair<List<InetAddress>, OkHttpClient>? = null

  /** 由 [HostFailoverInterceptor] 阶段二调用，返回固定到给定 [ips] 的客户端。 */
  internal fun ipClient(ips: List<InetAddress>): OkHttpClient {
    // One entry only: an equal IP list reuses the client, and any other list replaces the cached
    // one.
    ipClientCache?.let { (cachedIps, client) -> if (cachedIps == ips) return client }
    val client = base.newBuilder().dns(HostFailoverInterceptor.FixedIpDns(ips)).build()
    ipClientCache = ips to client
    return client
  }
}
