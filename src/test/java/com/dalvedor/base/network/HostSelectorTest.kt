package com.dalvedor.base.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HostSelectorTest {

    @Test
    fun rotatesFromStickyHostAndSinksCoolingHosts() {
        var persisted: String? = "c"
        val saved = ArrayList<String>()
        val store = object : HostSelector.Store {
            override fun load() = persisted
            override fun save(host: String) { saved += host }
        }
        var now = 0L
        val hosts = listOf("a", "b", "c")
        // A persisted host still in the list is the first candidate; an unknown one is ignored.
        assertEquals(listOf("c", "a", "b"), HostSelector(hosts, store, 1000) { now }.candidates())
        persisted = "gone"
        val selector = HostSelector(hosts, store, 1000) { now }
        assertEquals(listOf("a", "b", "c"), selector.candidates())
        // A success elsewhere switches and writes through once.
        assertTrue(selector.onSuccess("b"))
        assertFalse(selector.onSuccess("b"))
        assertEquals(listOf("b"), saved)
        assertEquals(listOf("b", "c", "a"), selector.candidates())
        // Failed hosts go to the end in rotation order until the cooldown has passed.
        selector.onFailure("b")
        selector.onFailure("c")
        now = 999
        assertEquals(listOf("a", "b", "c"), selector.candidates())
        assertEquals("b", selector.current())
        now = 1000
        assertEquals(listOf("b", "c", "a"), selector.candidates())
        // A success clears the failure mark at once.
        selector.onFailure("c")
        selector.onSuccess("c")
        assertEquals(listOf("c", "a", "b"), selector.candidates())
        assertEquals(listOf("b", "c"), saved)
    }
}
