/*
 * Tests how SplitRoutesManager turns fetched direct-route rules into VPN routes. A stub API server
 * serves a temp rules file, and RetrofitManager points at it. Each refresh fetches the file; the
 * test then reads the cache file in filesDir and probes vpnRoutes with sample addresses.
 * freshCaches clears the manager's private static caches by reflection before each test, as in a
 * new process, and restores them, with the base URL, afterwards.
 */
package com.dalvedor.vpn.core.split

import android.os.Looper
import com.garterix.stubs.ApiServer
import java.io.File
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.adapter.rxjava2.RetrofitManager

@RunWith(RobolectricTestRunner::class)
class SplitRoutesManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val rules = File.createTempFile("rules", ".txt").apply { deleteOnExit() }
    private val server = ApiServer.start(0, rules.parentFile, rules, 1)
    private lateinit var saved: List<Any?>

    @Before
    fun setUp() {
        // Holds the old base URL followed by the three old cache values, in the order that
        // freshCaches and saved.drop(1) rely on.
        saved = listOf(RetrofitManager.baseUrl) + freshCaches(null)
        RetrofitManager.initBaseUrl(server.baseUrl())
    }

    @After
    fun tearDown() {
        server.stop()
        RetrofitManager.initBaseUrl(saved[0] as String)
        freshCaches(saved.drop(1))
    }

    @Test
    fun routesComplementLanAndCachedDirectCidrsAndCacheIsVersioned() {
        rules.writeText("v1\n1.1.1.0/24\nbad\n9.9.9.0/33\n300.1.1.0/24\n8.8.8.8\n8.8.8.5/24\n")
        refresh()
        assertEquals(listOf("v1", "1.1.1.0/24", "8.8.8.5/24"), cacheLines())
        var routes = SplitRoutesManager.vpnRoutes(app, "10.8.0.2", 24)
        assertEquals(listOf(true, false, false, false, false, false, false, false, true, true, true, true),
            listOf("10.8.0.77", "10.8.1.1", "172.20.0.1", "192.168.1.1", "169.254.1.1", "239.1.1.1",
                "1.1.1.1", "8.8.8.200", "1.1.2.1", "9.9.9.9", "100.64.0.1", "255.255.255.255")
                .map { covered(routes, it) })
        // Disjoint routes: everything but LAN and direct ranges, plus the tun's own /24.
        assertEquals((1L shl 32) - (1L shl 24) - (1L shl 20) - (2L shl 16) - (1L shl 28) - 512 + 256,
            routes.sumOf { 1L shl (32 - it.second) })

        // The cached version is sent: the same version keeps the cache, a new one replaces it.
        rules.writeText("v1\n5.5.5.0/24")
        refresh()
        assertEquals(listOf("v1", "1.1.1.0/24", "8.8.8.5/24"), cacheLines())
        rules.writeText("v2\n5.5.5.0/24")
        refresh()
        // An empty rules file must leave the cached v2 rules in place.
        rules.writeText("")
        refresh()
        assertEquals(listOf("v2", "5.5.5.0/24"), cacheLines())
        // Read back from the file after a restart.
        freshCaches(null)
        routes = SplitRoutesManager.vpnRoutes(app, "10.8.0.2", 24)
        assertEquals(listOf(false, true), listOf("5.5.5.5", "1.1.1.1").map { covered(routes, it) })
        // All apps through the VPN: only LAN stays out.
        ExcludedAppsManager.save(app, true, emptySet())
        routes = SplitRoutesManager.vpnRoutes(app, "10.8.0.2", 24)
        assertEquals(listOf(true, false), listOf("5.5.5.5", "10.9.0.1").map { covered(routes, it) })
    }

    private fun cacheLines() = File(app.filesDir, "split_rules.txt").readLines()

    private fun ip(text: String) = text.split(".").fold(0L) { acc, part -> acc * 256 + part.toLong() }

    private fun covered(routes: List<Pair<String, Int>>, addr: String) =
        routes.any { (net, prefix) -> ip(addr) shr (32 - prefix) == ip(net) shr (32 - prefix) }

    /** refreshBlocking off the main thread, with the main looper run for Rx's observeOn. */
    private fun refresh() {
        val worker = thread { SplitRoutesManager.refreshBlocking(app) }
        val deadline = System.currentTimeMillis() + 10_000
        while (worker.isAlive && System.currentTimeMillis() < deadline) {
            // Drains what Rx posted to the main looper so the waiting worker can go on. join(10)
            // then rechecks every 10 ms until the 10-second deadline.
            shadowOf(Looper.getMainLooper()).idle()
            worker.join(10)
        }
        assertFalse(worker.isAlive)
    }

    /** Sets the in-memory caches (null: as in a new process) and returns the old values. */
    private fun freshCaches(values: List<Any?>?): List<Any?> =
        listOf(SplitRoutesManager to "cache", SplitRoutesManager to "loaded", ExcludedAppsManager to "cache")
            .mapIndexed { i, (owner, name) ->
                owner.javaClass.getDeclaredField(name).run {
                    isAccessible = true
                    get(null).also { set(null, values?.get(i) ?: if (name == "loaded") false else null) }
                }
            }
}
