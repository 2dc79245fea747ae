/*
 * Checks that writeConsoleLog maps console level names to XLog levels in the log files, ignoring
 * case, with unknown or null levels written as debug.
 */
package com.garterix

import com.facebook.react.bridge.BridgeReactContext
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogModuleTest {
    /**
     * Read when the test instance is built and restored in tearDown, so the test leaves the shared
     * context as it found it.
     */
    private val saved = LogModule.reactAppContext

    @After
    fun tearDown() {
        LogModule.reactAppContext = saved
    }

    @Test
    fun consoleLevelsMapToXLogLevelsInLogFile() {
        val module = LogModule(BridgeReactContext(RuntimeEnvironment.getApplication()))
        val levels = listOf("error" to "E", "WARN" to "W", "Info" to "I", "debug" to "D", "log" to "D", null to "D")
        levels.forEachIndexed { i, (level, _) -> module.writeConsoleLog("JsTag", level, "msg$i.") }
        // A null tag and a null message still log once, under the LogModule tag with an empty
        // message.
        module.writeConsoleLog(null, "warn", null)
        val text = File(System.getProperty("LOG_DIR")!!).listFiles { f -> f.name.endsWith(".log") }!!
            .joinToString("") { it.readText() }
        levels.forEachIndexed { i, (level, expected) ->
            assertEquals("$level", listOf(expected),
                Regex(" (\\w)/JsTag: msg$i\\.\n").findAll(text).map { it.groupValues[1] }.toList())
        }
        assertEquals(1, Regex(" W/LogModule: \n").findAll(text).count())
    }
}
