package com.welnorix.footmesh.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedStoreTest {
    private val bodies = ConcurrentHashMap<String, ByteArray>()
    private val hits = ConcurrentHashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = bodies.getValue(ex.requestURI.path)
            hits.merge(ex.requestURI.path, 1, Int::plus)
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val disk = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "saved")

    @After
    fun stop() = server.stop(0)

    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Serves [text] at [path]; the revision is the text's hash unless given. */
    private fun resource(path: String, text: String, revision: String? = sha(text)): J {
        bodies[path] = text.toByteArray()
        val url = J.S("http://127.0.0.1:${server.address.port}$path")
        return J.O(if (revision == null) mapOf("url" to url) else mapOf("url" to url, "revision" to J.S(revision)))
    }

    @Test
    fun loadRejectsBytesThatDoNotMatchTheRevision() {
        val res = resource("/stale.json", """{"v": 2}""", sha("old"))
        repeat(2) { assertThrows(ReadError::class.java) { SavedStore.load(res) } }
        assertEquals(2, hits["/stale.json"]) // kept in neither memory nor disk
        assertFalse(File(disk, sha("old")).exists())
    }

    @Test
    fun loadChecksTheIdentityOnEveryCall() {
        val res = resource("/bundle.json", """{"identity": {"fixture": "1001", "date": "2025-06-28", "publication": "p1",
            "event": "e1", "kickoff": "2025-06-28T10:00:00Z"}, "value": {"x": 1}}""")
        // The same fields as strings, and the same kickoff instant in another offset.
        val expected = J.parse("""{"fixture": 1001, "date": "2025-06-28", "publication": "p1", "event": "e1",
            "kickoff": "2025-06-28T18:00:00+08:00"}""")
        assertEquals(J.parse("""{"x": 1}"""), SavedStore.load(res, expected))
        for ((k, v) in listOf("event" to J.S("e2"), "kickoff" to J.S("2025-06-28T10:01:00Z"), "kickoff" to J.Null, "publication" to J.Null))
            assertThrows(k, ReadError::class.java) { SavedStore.load(res, expected.with(k, v)) }
        assertEquals(1, hits["/bundle.json"]) // all but the first were memory hits
    }

    @Test
    fun loadReusesADiskCopyOnlyWhileItHashesToTheRevision() {
        val text = """{"rows": [1]}"""
        assertEquals(J.parse(text), SavedStore.load(resource("/a.json", text)))
        assertEquals(text, File(disk, sha(text)).readText())
        // Another url with the same revision misses memory but is read from disk.
        assertEquals(J.parse(text), SavedStore.load(resource("/b.json", text)))
        assertEquals(null, hits["/b.json"])

        // A disk copy that no longer hashes to its revision is fetched again and replaced.
        val fresh = """{"rows": [3]}"""
        File(disk, sha(fresh)).writeText("""{"rows": ["tampered"]}""")
        assertEquals(J.parse(fresh), SavedStore.load(resource("/c.json", fresh)))
        assertEquals(fresh, File(disk, sha(fresh)).readText())

        // Without a revision nothing goes to disk, and memory serves the second load.
        val plain = resource("/d.json", """{"d": 1}""", null)
        repeat(2) { SavedStore.load(plain) }
        assertEquals(listOf(1, 1), listOf(hits["/c.json"], hits["/d.json"]))
        assertEquals(setOf(sha(text), sha(fresh)), disk.list()!!.toSet())
    }
}
