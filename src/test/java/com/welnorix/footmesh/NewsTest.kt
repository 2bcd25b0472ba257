/*
 * Drives the News screen through AppDriver with StandIn up: highlight paging, the reports list
 * with its chips, search and day menu, and the article sheet. Then it checks which prematch
 * packets count, first on screen with a local HttpServer serving hand-built news sources, then
 * through Prematch.brief directly. listed() scrolls the lazily composed list from top to bottom
 * collecting every text, so assertions see rows that are off screen. brief is one packet that
 * passes every check, and packet() applies text edits to it; each edit must change the text, so
 * every failing case really differs from the passing one.
 */
package com.welnorix.footmesh

import androidx.compose.runtime.MutableState
import com.sun.net.httpserver.HttpServer
import com.welnorix.footmesh.core.AppModel
import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.ui.Prematch
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 7: the News screen (jobs 10 and 11) against the stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class NewsTest {
    init { StandIn.up() }

    /**
     * Waits for the home screen, opens the News tab and returns once "News centre" shows.
     */
    private fun news(): AppDriver = AppDriver().waitFor("At a glance").click("News", exact = true).waitFor("News centre")

    /** Every text of the list, scrolled through from the top and back (it composes only the rows on screen). */
    private fun AppDriver.listed(): Set<String> {
        // Starts from the top, whatever the current scroll position.
        scroll(-100000f)
        // A linked set keeps first-seen order and drops the rows seen twice where scroll steps
        // overlap.
        val seen = linkedSetOf<String>()
        var last = emptyList<String>()
        // Each round records the texts, then scrolls 400; the loop stops when a step leaves the
        // texts the same as in the round before, which happens at the bottom.
        while (texts().also { seen += it } != last) { last = texts(); scroll(400f) }
        // Returns to the top, so callers continue from there.
        scroll(-100000f)
        return seen
    }

    @Test
    fun highlightsThenAllReportsWithChipsSearchPagingAndTheDayMenu() {
        // The day's prematch briefs as team highlights, 12 at a time.
        val app = news().waitFor("Team highlights · 29").waitFor("D. Neal ruled out")
        // Of 29 highlights 12 show first, so the button offers the other 17; after 12 more it
        // offers the last 5, and once those show no button is left.
        app.scroll(100000f).click("More stories（17）").scroll(100000f).click("More stories（5）")
        assertTrue(app.listed().containsAll(listOf("T. Hale ruled out", "L. Moreno: we know what North Vale bring", "B. Varga a doubt")))
        assertFalse(app.has("More stories（"))
        // All reports, 12 at a time; a chip or a search narrows them.
        app.scroll(-100000f).click("More stories", exact = true).waitFor("33 saved stories").waitFor("Report: Harbor City v North Vale")
        assertFalse(app.has("Team highlights"))
        app.click("Preview", exact = true).waitFor("10 saved stories")
        assertTrue(app.listed().containsAll(listOf("Preview: Harbor City v North Vale", "Hill Athletic travel with a full squad")))
        // Back on all reports the paging starts again from 12.
        app.click("All", exact = true).scroll(100000f).click("More stories（21）").scroll(100000f).waitFor("More stories（9）")
        app.scroll(-100000f).type("Search", "hill athletic").waitFor("7 saved stories")
        assertTrue(app.listed().contains("South Mill unbeaten in five at South Road"))
        // Clearing the search and collapsing returns to the 29 highlights.
        app.type("hill athletic", "").click("Collapse", exact = true).waitFor("Team highlights · 29")
        // The day menu: the day before has its own highlights.
        val days = AppModel.index["catalogs"].obj.keys.sorted()
        val before = days[days.indexOf(AppModel.currentDate) - 1]
        // The day menu's button is the day's label followed by " ▾".
        app.click("${Dates.dayLabel(AppModel.currentDate)} ▾").click(Dates.dayLabel(before), exact = true)
        app.waitFor("${Dates.dayLabel(before)} ▾").waitFor("Team highlights · 13").waitFor("J. Olsen ruled out")
        // That day's highlights replace the current day's.
        assertFalse(app.has("D. Neal ruled out"))
    }

    @Test
    fun anArticleOpensInASheetAndViewOriginalOpensItsLinkInTheBrowser() {
        val app = news().waitFor("Team highlights · ").click("More stories", exact = true).waitFor("33 saved stories")
        // The sheet: what the story is, when it came out, how much of it is saved, and its body.
        app.click("Report: Harbor City v North Vale").waitFor("View original")
        // Each of the sheet's labels and body lines must be on screen.
        for (t in listOf("Match report", "Published after kickoff", "Full text", "Full-time at Harbor Arena.", "The result leaves both sides in mid-table."))
            assertTrue(t, app.has(t))
        // opened() checks the link the article's View original opens.
        app.click("View original").opened("https://news.example/3006/rp")
    }

    /**
     * Kickoff shared by the brief below and the test entries.
     */
    private val kickoff = "2030-03-02T12:00:00Z"

    /** A brief for fixture X that passes every check; [packet] rewrites a piece of its text. */
    private val brief = """{"prematch_intelligence": {"schema_version": 1, "generated_at": "2030-03-02T10:00:00Z",
        "fixture": {"match_id": "X", "kickoff": "$kickoff"},
        "facts": [{"id": "f1", "side": "home", "category": "injury", "title": "Hotel out", "summary": "Knee.", "impact": "",
          "evidence": [{"source_id": "s1", "paragraph_id": "p1"}]}],
        "lineups": [{"side": "away", "source_id": "s1", "status": "predicted", "players": [${List(11) { """{"name": "P$it"}""" }.joinToString()}]}],
        "sources": [{"id": "s1", "url": "https://club.example/x", "publisher": "Club", "published_at": "2030-03-02T09:00:00Z"}]}}"""

    /**
     * fold applies the edits in order; check fails naming the searched text when a replacement
     * leaves the text unchanged.
     */
    private fun packet(vararg edits: Pair<String, String>) = J.parse(edits.fold(brief) { t, (a, b) -> t.replace(a, b).also { check(it != t) { a } } })

    @Test
    fun aReaderDayReadsItsOwnAndItsSourceDaysPacketsEarliestFirstAndTheChipsAndSearchMatch() {
        // Path → body, filled by source() before any request.
        val served = mutableMapOf<String, String>()
        // Port 0 lets the system pick a free port, read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Answers every request with 200 and the body registered for its path.
            createContext("/") { ex -> val b = served.getValue(ex.requestURI.path).toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
            start()
        }
        // Registers a day file carrying a date and its fixtures, and returns a newsSources entry
        // whose "en" URL points at it.
        fun source(name: String, date: String, fixtures: String): String {
            served["/$name"] = """{"date": "$date", "fixtures": {$fixtures}}"""
            return """{"en": {"url": "http://127.0.0.1:${server.address.port}/$name"}}"""
        }
        fun item(id: String, category: String, at: String, extra: String = "") =
            """{"id": "$id", "title": "$id story", "category": "$category", "published_at": "2030-03-02T$at:00Z"$extra}"""
        val day = "2030-03-02"
        // day1 is dated the day before and gives X the item Alpha plus the brief's fields, spliced
        // in by trimming the brief's outer braces; day2 is the day itself, with Bravo for X and
        // Charlie, Echo and Golf for Y; older is dated outside the source days.
        val sources = listOf(
            source("day1", "2030-03-01", """"X": {"items": [${item("Alpha", "lineup", "09")}], ${brief.trim().removePrefix("{").removeSuffix("}")}}"""),
            source("day2", day, """"X": {"items": [${item("Bravo", "preview", "09")}]}, "Y": {"items": [${item("Charlie", "injury", "08", """, "categories": ["injury", "lineup"]""")},
                ${item("Echo", "preview", "13")}, ${item("Golf", "postmatch", "07")}]}"""),
            source("older", "2030-02-27", """"Z": {"items": [${item("Foxtrot", "preview", "09")}]}"""),
        )
        val entries = listOf("X", "Y", "Z").joinToString { """{"id": "$it", "kickoff": "$kickoff", "home": "${it}home", "away": "${it}away"}""" }
        val app = AppDriver().waitFor("At a glance")
        // Replaces the value of AppModel.index's backing MutableState through its Kotlin
        // "index$delegate" field with a catalog whose source days are the day before and the day
        // itself.
        @Suppress("UNCHECKED_CAST")
        (AppModel::class.java.getDeclaredField("index\$delegate").apply { isAccessible = true }.get(null) as MutableState<J>).value = J.parse(
            """{"currentDate": "$day", "catalogs": {"$day": {"entries": [$entries], "sourceDays": ["2030-03-01", "$day"], "newsSources": [${sources.joinToString()}]}}}""")
        try {
            // One highlight, built from the brief that day1 carries for X.
            app.click("News", exact = true).waitFor("Team highlights · 1").waitFor("Hotel out")
            // A packet counts when it is dated the day or one of its source days; for a fixture the first one wins.
            app.click("More stories", exact = true).waitFor("4 saved stories")
            val all = app.listed()
            assertTrue(all.containsAll(listOf("Alpha story", "Charlie story", "Echo story", "Golf story")))
            assertFalse(all.contains("Bravo story") || all.contains("Foxtrot story"))
            // Squad and Preview match the category or the categories; After matches a story published after
            // kickoff or a postmatch one. The chips are clicked from the highlights, where no row is labelled alike.
            app.click("Collapse", exact = true)
            // Squad keeps Alpha (lineup) and Charlie (lineup among its categories); Preview keeps
            // Echo only, Bravo being dropped; After keeps Echo, published at 13:00 after the 12:00
            // kickoff, and Golf, a postmatch story.
            for ((chip, titles) in listOf("Squad" to listOf("Alpha", "Charlie"), "Preview" to listOf("Echo"), "After" to listOf("Echo", "Golf"))) {
                app.waitFor("Team highlights · 1").click(chip, exact = true).waitFor("${titles.size} saved stories")
                // Keeps the rows ending in " story", strips that ending and compares them sorted,
                // with the chip's name as the failure message.
                assertEquals(chip, titles, app.listed().filter { it.endsWith(" story") }.map { it.removeSuffix(" story") }.sorted())
                app.click("All", exact = true)
            }
            // A search runs over the titles, publisher, teams and league joined together.
            app.type("Search", "yhome yaway").waitFor("3 saved stories")
        } finally {
            // The finally stops the server at once and starts a new process, whether or not the
            // checks passed.
            server.stop(0)
            AppDriver.newProcess()
        }
    }

    @Test
    fun aBriefCountsOnlyWithSchemaOneItsFixtureHttpsSourcesBeforeKickoffEvidenceAndLineupsOfEleven() {
        // 13:00+01:00 is the same instant as the brief's 12:00Z kickoff, so the fixture matches
        // across offsets.
        val entry = J.parse("""{"id": "X", "kickoff": "2030-03-02T13:00:00+01:00"}""")
        assertEquals("Hotel out", Prematch.brief(packet(), entry)!!["facts"][0]["title"].str)
        // Emptying facts alone still leaves a brief, as the lineups remain.
        assertNotNull(Prematch.brief(packet(""""facts": [{""" to """"facts": [], "x": [{"""), entry))
        // Each of these fails: schema 2, another match id, a kickoff of 12:30, no facts and no
        // lineups, a second source with id s1, an http URL, a source published at 12:01 after
        // kickoff, evidence naming s9, evidence without a paragraph, side "both", category
        // "preview", no impact key, ten players, and status "rumoured".
        for (edits in listOf(
            arrayOf(""""schema_version": 1""" to """"schema_version": 2"""),
            arrayOf(""""match_id": "X"""" to """"match_id": "Y""""),
            arrayOf(""""kickoff": "$kickoff"""" to """"kickoff": "2030-03-02T12:30:00Z""""),
            arrayOf(""""facts": [{""" to """"facts": [], "x": [{""", """"lineups": [{""" to """"lineups": [], "y": [{"""),
            arrayOf(""""sources": [{""" to """"sources": [{"id": "s1", "url": "https://a.example", "publisher": "A", "published_at": "2030-03-02T08:00:00Z"}, {"""),
            arrayOf("https://club" to "http://club"),
            arrayOf(""""published_at": "2030-03-02T09:00:00Z"""" to """"published_at": "2030-03-02T12:01:00Z""""),
            arrayOf(""""source_id": "s1", "paragraph_id"""" to """"source_id": "s9", "paragraph_id""""),
            arrayOf(""", "paragraph_id": "p1"""" to ""),
            arrayOf(""""side": "home"""" to """"side": "both""""),
            arrayOf(""""category": "injury"""" to """"category": "preview""""),
            arrayOf(""""impact": "",""" to ""),
            arrayOf(""", {"name": "P10"}""" to ""),
            arrayOf(""""status": "predicted"""" to """"status": "rumoured""""),
        )) assertNull(edits.joinToString(), Prematch.brief(packet(*edits), entry))
    }
}
