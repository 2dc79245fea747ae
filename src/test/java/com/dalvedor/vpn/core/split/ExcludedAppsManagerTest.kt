package com.dalvedor.vpn.core.split

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExcludedAppsManagerTest {
    private val cache = ExcludedAppsManager.javaClass.getDeclaredField("cache").apply { isAccessible = true }
    private var saved: Any? = null

    @Before
    fun setUp() {
        saved = cache.get(null)
        cache.set(null, null)
    }

    @After
    fun tearDown() = cache.set(null, saved)

    private fun save(all: Boolean, packages: Set<String>) =
        ExcludedAppsManager.save(RuntimeEnvironment.getApplication(), all, packages)

    @Test
    fun saveReportsChangesOfEffectiveSetOrSwitch() {
        val packages = mutableSetOf("a")
        assertTrue(save(false, packages))
        packages += "b" // the caller's later change is not in the saved copy
        assertFalse(save(false, setOf("a")))
        assertTrue(save(false, setOf("b")))
        assertTrue(save(true, setOf("b")))
        // Behind the switch only the stored list changes, not the effective (empty) set.
        assertFalse(save(true, setOf("c")))
        assertEquals(setOf("c"), ExcludedAppsManager.getExcludedPackages(RuntimeEnvironment.getApplication()))
        assertTrue(save(false, setOf("c")))
        // With no exclusions both effective sets are empty, yet the switch flip counts.
        assertTrue(save(false, emptySet()))
        assertTrue(save(true, emptySet()))
        assertTrue(save(false, emptySet()))
    }
}
