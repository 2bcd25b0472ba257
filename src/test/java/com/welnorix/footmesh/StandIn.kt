package com.welnorix.footmesh

import java.io.File
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection

/**
 * Test side of the stand-in (stubs/StandIn.java): starts it on 127.0.0.1 unless one already answers,
 * and reads its log. The pom points the app at it (footmesh.origin).
 */
object StandIn {
    val port = System.getProperty("standin.port", "8443").toInt()
    val origin = "https://localhost:$port"
    val log = File("target/stand-in-$port.log")
    private var process: Process? = null
    /** The sample's "now" of the first start here: a restart gets it, so that it serves the same documents (same revisions). */
    private var now: Instant? = null

    /**
     * The device's zone, and the zone whose date is the stand-in's "today": one where it is now early
     * afternoon, so that the sample day (kickoffs from a few hours ago to a few hours ahead) is whole.
     */
    val zone: ZoneOffset = ZoneOffset.ofHours(13 - OffsetDateTime.now(ZoneOffset.UTC).hour)

    init {
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
    }

    fun answers(): Boolean = try {
        (URL("$origin/data/index.json").openConnection() as HttpsURLConnection).run {
            connectTimeout = 1000; readTimeout = 5000; responseCode == 200
        }
    } catch (_: Exception) { false }

    /** Makes sure the stand-in runs. */
    fun up(): StandIn {
        if (answers()) return this
        log.parentFile.mkdirs()
        process = ProcessBuilder(listOfNotNull("java", "-Dstandin.zone=$zone", now?.let { "-Dstandin.now=$it" }, "stubs/StandIn.java", port.toString()))
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start()
        val until = System.currentTimeMillis() + 60_000
        while (!answers()) {
            check(process!!.isAlive && System.currentTimeMillis() < until) { "the stand-in did not start: " + log.readText().takeLast(2000) }
            Thread.sleep(200)
        }
        return this
    }

    /** Stops the stand-in that this JVM started, so that the app finds its servers down. */
    fun down() {
        // Its "now": the sample's, moved by the shift that it logged.
        if (now == null && process != null) now = Instant.parse(Regex("\"sampleNow\": *\"([^\"]+)\"").find(File("stubs/data/world.json").readText())!!.groupValues[1]) +
            Duration.parse(Regex("sample times moved by (\\S+)").findAll(log.readText()).last().groupValues[1])
        process?.let { it.destroy(); it.waitFor() }
        process = null
        check(!answers()) { "another stand-in answers on $port" }
    }

    /** How many GETs of [path] (or of the paths it begins) the stand-in has served so far. */
    fun served(path: String): Int = if (!log.exists()) 0 else log.readLines().count { it.startsWith("served: GET $path") }

    /** The last code that the stand-in wrote to its log for this e-mail and scene. */
    fun code(email: String, scene: String): String? = if (!log.exists()) null else
        Regex("code sent: email=${Regex.escape(email)} scene=${Regex.escape(scene)} code=(\\d{6})")
            .findAll(log.readText()).lastOrNull()?.groupValues?.get(1)
}
