/*
 * Sends a JSON request body through NetworkModule to the echo endpoint of a console-booted host
 * and checks how each value type is forwarded.
 */
package com.garterix

import com.garterix.stubs.Console
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.adapter.rxjava2.RetrofitManager

@RunWith(RobolectricTestRunner::class)
class NetworkModuleTest {
    /**
     * Read before boot and restored after close, so any base URL the host sets does not reach
     * other tests.
     */
    private val baseUrl = RetrofitManager.baseUrl
    private lateinit var host: Console.Host

    @Before
    fun setUp() {
        host = Console.Host.boot(System.out)
    }

    @After
    fun tearDown() {
        host.close()
        RetrofitManager.initBaseUrl(baseUrl)
    }

    @Test
    fun requestBodyKeepsIntegersExactAndSendsOtherValuesAsText() {
        val body = """{"id":12345678901,"big":9007199254740993,"f":1.5,"b":true,"s":"x",""" +
            """"m":{"k":1,"l":[2,"y"]},"l":[1,"z"],"n":null}"""
        // The body goes as one JSON string argument, hence the extra toJson, and the headers
        // argument is null.
        val out = host.exec("NetworkModule.request \"/api/echo\" \"POST\" null " + Gson().toJson(body))
        val reply = JsonParser.parseString(out.lines().first { it.startsWith("resolve ") }.removePrefix("resolve "))
        val sent = JsonParser.parseString(reply.asString).asJsonObject["data"].asJsonObject["body"].asJsonObject
        // Scalars arrive as their text: 12345678901 stays whole, and 1.5, true and x are
        // unchanged.
        assertEquals(listOf("12345678901", "1.5", "true", "x"), listOf("id", "f", "b", "s").map { sent[it].asString })
        // Nested maps and lists go as JSON text; null values are left out.
        assertEquals(JsonParser.parseString("""{"k":1,"l":[2,"y"]}"""), JsonParser.parseString(sent["m"].asString))
        assertEquals(JsonParser.parseString("""[1,"z"]"""), JsonParser.parseString(sent["l"].asString))
        assertFalse(sent.has("n"))
        // An integer id past 2^53 must not be rounded.
        assertEquals("9007199254740993", sent["big"].asString)
    }
}
