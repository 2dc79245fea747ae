package com.dalvedor.base.upgrade

import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApkDownloaderTest {
    private val server = MockWebServer()
    private val data = Random(7).nextBytes(300_000)
    private val sha = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
    private val dir get() = File(RuntimeEnvironment.getApplication().filesDir, "upgrade")

    @Before
    fun setUp() = server.start(InetAddress.getByName("127.0.0.1"), 0)

    @After
    fun tearDown() = server.close()

    private fun reply(code: Int, from: Int = 0) =
        server.enqueue(MockResponse.Builder().code(code).body(Buffer().write(data, from, data.size - from)).build())

    private fun download(version: Int, size: Long = data.size.toLong(), hash: String = sha, cancel: Boolean = false): File {
        val cancelled = AtomicBoolean()
        return ApkDownloader(dir).download(server.url("/a.apk").toString(), version, hash, size, cancelled) { _, _ ->
            if (cancel) cancelled.set(true)
        }
    }

    private fun range() = server.takeRequest(1, TimeUnit.SECONDS)!!.headers["Range"]

    private fun part(version: Int) = File(dir, "dalvedor-$version.apk.part")

    @Test
    fun resumesWithRangeRestartsOn416Or200AndVerifiesSizeAndHash() {
        // Cancelled after the first chunk: the part stays for a resume.
        reply(200)
        assertThrows(ApkDownloader.CancelledException::class.java) { download(1, cancel = true) }
        val kept = part(1).length()
        assertTrue(kept in 1 until data.size)
        assertNull(range())
        reply(206, kept.toInt())
        assertArrayEquals(data, download(1).readBytes())
        assertEquals("bytes=$kept-", range())

        // 416: the part is dropped and the whole file fetched without Range.
        dir.mkdirs()
        part(2).writeBytes(data.copyOf(1000))
        server.enqueue(MockResponse.Builder().code(416).build())
        reply(200)
        assertArrayEquals(data, download(2).readBytes())
        assertEquals("bytes=1000-", range())
        assertNull(range())
        // 200 to a Range request: the file is rewritten from the start, not appended.
        part(3).writeBytes(ByteArray(1000))
        reply(200)
        assertArrayEquals(data, download(3).readBytes())
        assertEquals("bytes=1000-", range())

        // Size or hash mismatch: rejected and the part deleted.
        reply(200)
        assertThrows(ApkDownloader.ChecksumMismatchException::class.java) { download(4, size = data.size + 1L) }
        reply(200)
        assertThrows(ApkDownloader.ChecksumMismatchException::class.java) { download(5, hash = "0".repeat(64)) }
        assertEquals(listOf<String>(), dir.list()!!.toList())
    }
}
