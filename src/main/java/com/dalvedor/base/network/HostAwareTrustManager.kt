/*
 * Wraps the platform's default X509 trust manager and hostname verifier, relaxing host binding for
 * hosts listed in HostFailover.insecureHosts. For those peers the chain goes through the
 * two-argument check, which receives no socket, engine or host. Other peers use the socket- or
 * engine-aware check when the default manager offers it. Verifier first tries the default verifier
 * and, only for a listed host, retries it with each configured host outside that set. Both read
 * HostFailover state at call time, so a later configure changes their behavior without rebuilding
 * them.
 */
package com.dalvedor.base.network

import android.net.http.X509TrustManagerExtensions
import java.net.Socket
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager

/**
 * TrustManager that:
 *  - Validates the chain for hosts in [HostFailover.insecureHosts] (hosts configured as
 *    raw IP literals) without tying it to the IP literal. Without this, TLS would fail on
 *    an IP literal whose certificate only carries DNS SANs — there's no SAN to validate
 *    against.
 *  - Defers to the system/default trust chain for any other host.
 */
internal class HostAwareTrustManager : X509ExtendedTrustManager() {

    /**
     * Initializing with a null KeyStore loads the default trusted CAs. first() throws if the
     * factory offers no X509TrustManager.
     */
    private val system: X509TrustManager = TrustManagerFactory
        .getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply {
            @Suppress("DEPRECATION")
            init(null as KeyStore?)
        }
        .trustManagers
        .filterIsInstance<X509TrustManager>()
        .first()

    /**
     * This is null when the default manager lacks the extended API. The overrides below then fall
     * back to the two-argument check.
     */
    private val systemExtended: X509ExtendedTrustManager? = system as? X509ExtendedTrustManager

    private fun insecure(host: String?): Boolean =
        host != null && host in HostFailover.insecureHosts

    override fun checkServerTrusted(
        chain: Array<X509Certificate>,
        authType: String,
        socket: Socket?
    ) {
        // The host comes from the in-progress handshake session. A plain Socket or a missing
        // session gives null, which insecure treats as not listed.
        val host = (socket as? SSLSocket)?.handshakeSession?.peerHost
        if (insecure(host)) {
            system.checkServerTrusted(chain, authType)
            return
        }
        systemExtended?.checkServerTrusted(chain, authType, socket)
            ?: system.checkServerTrusted(chain, authType)
    }

    override fun checkServerTrusted(
        chain: Array<X509Certificate>,
        authType: String,
        engine: SSLEngine?
    ) {
        if (insecure(engine?.peerHost)) {
            system.checkServerTrusted(chain, authType)
            return
        }
        systemExtended?.checkServerTrusted(chain, authType, engine)
            ?: system.checkServerTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        system.checkServerTrusted(chain, authType)
    }

    /**
     * Not an override: returns the chain validated by X509TrustManagerExtensions for the given
     * host, and never consults insecureHosts.
     */
    fun checkServerTrusted(
        chain: Array<X509Certificate>,
        authType: String,
        host: String
    ): List<X509Certificate> {
        return X509TrustManagerExtensions(system)
            .checkServerTrusted(chain, authType, host)
    }

    /**
     * Client checks ignore the socket and engine and defer to the default manager.
     */
    override fun checkClientTrusted(
        chain: Array<X509Certificate>,
        authType: String,
        socket: Socket?
    ) = system.checkClientTrusted(chain, authType)

    override fun checkClientTrusted(
        chain: Array<X509Certificate>,
        authType: String,
        engine: SSLEngine?
    ) = system.checkClientTrusted(chain, authType)

    override fun checkClientTrusted(
        chain: Array<X509Certificate>,
        authType: String
    ) = system.checkClientTrusted(chain, authType)

    override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers

    /**
     * Hostname verifier that, for [HostFailover.insecureHosts], also accepts a certificate
     * issued for one of the configured named hosts.
     */
    class Verifier : HostnameVerifier {
        private val system: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        override fun verify(hostname: String?, session: SSLSession?): Boolean {
            if (system.verify(hostname, session)) return true
            val ipHosts = HostFailover.insecureHosts
            // Any hostname outside the IP-literal set is rejected here, so the relaxation covers
            // only configured IP literals.
            if (hostname == null || hostname !in ipHosts) return false
            val named = HostFailover.config?.hosts.orEmpty().filter { it !in ipHosts }
            return named.any { system.verify(it, session) }
        }
    }
}
