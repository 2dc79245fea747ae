package com.dalvedor.base.network

import java.lang.reflect.Proxy
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLSession
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostAwareTrustManagerTest {
    private lateinit var saved: List<Any?>

    @Before
    fun setUp() {
        saved = hostFailoverState(null)
    }

    @After
    fun tearDown() {
        hostFailoverState(saved)
    }

    @Test
    fun ipLiteralHostAcceptsCertificateOfConfiguredNamedHostOnly() {
        // Self-signed, subjectAltName DNS:localhost only.
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(CERT.byteInputStream())
        val session = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SSLSession::class.java)) { _, m, _ ->
            if (m.name == "getPeerCertificates") arrayOf<Certificate>(cert) else null
        } as SSLSession
        val verifier = HostAwareTrustManager.Verifier()
        assertFalse(verifier.verify("127.0.0.1", session))
        HostFailover.configure("t", listOf("localhost", "127.0.0.1"), emptyList())
        assertTrue(verifier.verify("localhost", session))
        assertTrue(verifier.verify("127.0.0.1", session))
        assertFalse(verifier.verify("127.0.0.2", session))
        // No configured named host matches the certificate.
        HostFailover.configure("t", listOf("other.localhost", "127.0.0.1"), emptyList())
        assertFalse(verifier.verify("127.0.0.1", session))
    }

    private companion object {
        const val CERT = """-----BEGIN CERTIFICATE-----
MIIBNDCB2qADAgECAhQEjHW3Vj0SCkDBM4oBK3PgHA59tDAKBggqhkjOPQQDAjAM
MQowCAYDVQQDDAF0MCAXDTI2MTIxNjEyMzkyM1oYDzIxMjYxMTIyMTIzOTIzWjAM
MQowCAYDVQQDDAF0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEtvMXbxNWdQ+g
R7QZuvKYuRY2/migwKD+J4tkoD7hE5pzAcVF7Ecv2W9dYdiq0ZfQ5/XU7ytTBJwp
88+pq6BXu6MYMBYwFAYDVR0RBA0wC4IJbG9jYWxob3N0MAoGCCqGSM49BAMCA0kA
MEYCIQC5B4rtKEGXpZTK/2brsNFVfV78oynMB6bNUHlr7Ny+xgIhAP0u4FCJ+Vaq
IAMTv5UnMGBTlEC13dZl7MxQYQ7g8YFd
-----END CERTIFICATE-----"""
    }
}
