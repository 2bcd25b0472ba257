/*
 * Fetches raw bytes with HTTP GET. Paths starting with "http" are used as given, and other paths
 * are resolved against BASE. The session token is attached as a cookie when one is set, and
 * getText decodes the result as UTF-8.
 */
package com.welnorix.footmesh.core

import java.net.HttpURLConnection
import java.net.URL

object Net {
    /** With the JVM property footmesh.origin set (a stand-in that serves every host), that origin; else [host]. */
    fun origin(host: String): String = System.getProperty("footmesh.origin") ?: host

    val BASE = origin("https://h5.app.example")

    /**
     * Volatile so a token set on one thread is seen by requests on other threads; null sends no
     * Cookie header.
     */
    @Volatile var token: String? = null

    /** GET path (relative URL ok). Throws ReadError on any non-2xx. */
    fun get(path: String): ByteArray {
        val url = URL(if (path.startsWith("http")) path else BASE + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 20000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            token?.let { setRequestProperty("Cookie", "mf_np_session=$it") }
        }
        // Any status outside 200..299 throws ReadError before the body is read, and the finally
        // block disconnects on both success and failure.
        try {
            val status = conn.responseCode
            if (status == 404) throw ReadError(L("\u5df2\u4fdd\u5b58\u8d44\u6599\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\uff0c\u8bf7\u91cd\u8bd5\u3002"))
            if (status !in 200..299) throw ReadError(L("\u5df2\u4fdd\u5b58\u8d44\u6599\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\uff0c\u8bf7\u91cd\u8bd5\u3002"))
            val stream = conn.inputStream
            return stream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    fun getText(path: String): String = String(get(path), Charsets.UTF_8)
}
