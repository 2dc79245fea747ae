package com.dalvedor.base.network

import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostFailoverInterceptorTest {
    private val server = MockWebServer()
    private val lookups = ArrayList<String>()
    private lateinit var saved: List<Any?>

    // Loopback only: "localhost" is the server, any other name fails to resolve.
    private val client = OkHttpClient.Builder()
        .dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                lookups += hostname
                if (hostname != "localhost") throw UnknownHostException(hostname)
                return listOf(InetAddress.getByName("127.0.0.1"))
            }
        })
        .readTimeout(500, TimeUnit.MILLISECONDS)
        .addInterceptor(HostFailoverInterceptor { ips ->
            OkHttpClient.Builder().dns(HostFailoverInterceptor.FixedIpDns(ips)).build()
        })
        .build()

    @Before
    fun setUp() {
        saved = hostFailoverState(null)
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() {
        server.close()
        hostFailoverState(saved)
    }

    private fun post(host: String) = client.also { it.connectionPool.evictAll() }.newCall(
        Request.Builder().url("http://$host:${server.port}/x").post("{}".toRequestBody()).build()
    ).execute().use { it.body.string() }

    private fun ok() = server.enqueue(MockResponse.Builder().body("ok").build())

    private fun hostHeader() = server.takeRequest(1, TimeUnit.SECONDS)!!.headers["Host"]

    @Test
    fun rotatesSticksAndFallsBackToFixedIpOnlyWhenReplayIsSafe() {
        HostFailover.configure("t", listOf("dead.localhost", "localhost"), emptyList())
        // A POST that never reached a host moves on; the working host sticks across a restart.
        ok()
        assertEquals("ok", post("dead.localhost"))
        assertEquals(listOf("dead.localhost", "localhost"), lookups)
        assertEquals("localhost:${server.port}", hostHeader())
        HostFailover.configure("t", listOf("dead.localhost", "localhost"), emptyList())
        assertEquals("localhost", HostFailover.currentHost())
        lookups.clear()
        ok()
        assertEquals("ok", post("dead.localhost"))
        assertEquals(listOf("localhost"), lookups)
        hostHeader()

        // All hosts down: the fixed IP is asked for the current host's name.
        HostFailover.configure("ip", listOf("dead.localhost", "down.localhost"), listOf("127.0.0.1"))
        ok()
        assertEquals("ok", post("down.localhost"))
        assertEquals("dead.localhost:${server.port}", hostHeader())

        // A POST that may have been processed is replayed neither on the next host nor the fixed IP.
        HostFailover.configure("ip2", listOf("localhost", "dead.localhost"), listOf("127.0.0.1"))
        server.enqueue(MockResponse.Builder().headersDelay(2, TimeUnit.SECONDS).build())
        ok()
        lookups.clear()
        assertThrows(SocketTimeoutException::class.java) { post("localhost") }
        assertEquals(listOf("localhost"), lookups)
        assertEquals(4, server.requestCount)
    }
}

/** Sets HostFailover's config and insecureHosts (null: cleared) and returns the old values. */
internal fun hostFailoverState(values: List<Any?>?): List<Any?> =
    listOf("config", "insecureHosts").mapIndexed { i, name ->
        HostFailover::class.java.getDeclaredField(name).run {
            isAccessible = true
            get(null).also { set(null, values?.get(i) ?: if (i == 0) null else emptySet<String>()) }
        }
    }
