/*
 * Drives the Matches screen through AppDriver with StandIn up, checking which rows each status
 * tab, filter and follow toggle leaves on screen, then calls LiveLogic.state directly on
 * hand-written JSON. rows() reads the screen's texts and pairs each score, "VS" or dash with the
 * text just before it, so shows() compares an ordered list of "home side + separator" strings. The
 * first test deletes the saved index and takes StandIn down before starting a new process, so the
 * screen has nothing to show until Retry is tapped.
 */
package com.welnorix.footmesh

import com.welnorix.footmesh.core.AppModel
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.Library
import com.welnorix.footmesh.ui.LiveLogic
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 6: the Matches screen's day list, filters and follow (jobs 7 to 9), then LiveLogic's rules. */
@RunWith(RobolectricTestRunner::class)
class MatchesTest {
    /**
     * JUnit builds a new instance for every test method, so this runs before each test and every
     * test starts with StandIn up.
     */
    init { StandIn.up() }

    /**
     * Waits for "At a glance" on the home screen before tapping the tab, and returns only once
     * "Fixtures saved at" shows that the list has loaded.
     */
    private fun matches() = AppDriver().waitFor("At a glance").click("Matches", exact = true).waitFor("Fixtures saved at")

    /** The home sides of the rows shown, each with what stands between the teams. */
    private fun AppDriver.rows(): List<String> = texts().let { t ->
        t.indices.filter { i -> i > 0 && Regex("\\d+ : \\d+|VS|—").matches(t[i]) }.map { "${t[it - 1]} ${t[it]}" }
    }

    /**
     * Waits until the rows equal the given list exactly and in order, so an extra, missing or
     * reordered row keeps it waiting; the label carries the expected rows.
     */
    private fun AppDriver.shows(vararg rows: String) = waitUntil("rows ${rows.toList()}") { rows() == rows.toList() }

    @Test
    fun theDayListHasStatusTabsADateMenuThePostponedGroupAndSavedResults() {
        // With no index saved and the servers down, the screen offers Retry, which loads the list.
        AppDriver().waitFor("At a glance").apply { close(); File(app.cacheDir, "saved/last-index.json").delete() }
        // StandIn goes down before the new process starts, so its first load fails and, with
        // nothing saved, Matches can offer only Retry.
        StandIn.down()
        AppDriver.newProcess()
        // The finally brings StandIn back up even if waiting for Retry fails, so the Retry tap
        // below and later tests reach the servers.
        val app = try { AppDriver().click("Matches", exact = true).waitFor("Retry") } finally { StandIn.up() }
        app.click("Retry", exact = true).waitFor("Fixtures saved at")
        app.click("Live", exact = true).shows("Eastbridge 1 : 1", "Ironbridge 1 : 0")
        app.click("Upcoming", exact = true).shows("Westport VS", "Dunmore VS", "Bramley VS")
        app.click("Finished", exact = true).shows("Harbor City 2 : 1", "Redcliff 0 : 0")
        app.click("Changed", exact = true).shows("South Mill —")
        // All lists finished rows first, then live, then upcoming; the changed South Mill row is
        // not among them but sits in the folded postponed group.
        app.click("All", exact = true).shows("Harbor City 2 : 1", "Redcliff 0 : 0", "Eastbridge 1 : 1", "Ironbridge 1 : 0", "Westport VS", "Dunmore VS", "Bramley VS")
        // Opening the group appends South Mill after the seven rows above, so it becomes the last
        // row.
        app.click("Postponed or cancelled · 1 matches").waitUntil("postponed shown") { app.rows().last() == "South Mill —" }
        // The date menu lists every saved day; the first day's results come from its ready reviews.
        val days = AppModel.getDays()
        // The first saved day's entries carry no scores, so the scores checked further down have
        // to come from that day's reviews.
        assertTrue(AppModel.entries(days.first()).all { it["score"].isNull }) // saved before kickoff
        // Tapping the current date's label opens the date menu.
        app.click(AppModel.currentDate, exact = true)
        days.forEach { app.waitFor(it) }
        app.waitFor("${AppModel.currentDate} · Current match day").click(days.first(), exact = true)
        app.shows("Stonegate 1 : 1", "Bramley 0 : 2")
        // The data page check finds the first text starting with "Stonegate — Oak Park" and
        // requires the text just before it to be "Data"; it > 0 also rules out a missing title
        // (-1) or one with no text before it.
        app.click("Stonegate", exact = true).waitUntil("on its data page") { app.texts().let { t -> t.indexOfFirst { it.startsWith("Stonegate — Oak Park") }.let { it > 0 && t[it - 1] == "Data" } } }
    }

    @Test
    fun filtersNarrowTheListTogetherAndClearResetsThem() {
        val app = matches().click("Filters", exact = true)
        // type() finds the field by the text it shows now (first the placeholder, later the
        // previous query) and replaces it with the second argument.
        app.type("Team / short name / league", "lkr").shows("Eastbridge 1 : 1") // a short name
        app.type("lkr", "港城").shows("Harbor City 2 : 1") // a name in another language
        // The 港城 search keeps only a finished match, so switching to Upcoming leaves nothing.
        app.click("Upcoming", exact = true).waitFor("No matches for these filters")
        app.type("港城", "highland").shows("Dunmore VS", "Bramley VS") // a league name, upcoming
        app.type("highland", "").shows("Westport VS", "Dunmore VS", "Bramley VS")
        app.click("All saved leagues").click("Harbor League", exact = true).shows("Westport VS")
        // Nothing is followed in this test, so Following only empties the list; the summary reads
        // "2 selected" with the league pick and Following only both on.
        app.click("Following only").waitFor("No matches for these filters").waitFor("2 selected")
        // Clear filters also puts the status tab back from Upcoming to All, which is why all seven
        // rows return in All's order.
        app.click("Clear filters").shows("Harbor City 2 : 1", "Redcliff 0 : 0", "Eastbridge 1 : 1", "Ironbridge 1 : 0", "Westport VS", "Dunmore VS", "Bramley VS")
        // The collapsed filter summary goes back to its empty-state wording.
        app.waitFor("League, search, following")
    }

    @Test
    fun aStarredMatchIsFollowedInMeAndAfterARestart() {
        val app = matches().click("Filters", exact = true)
        // The star is tapped while the search leaves Ironbridge as the only row.
        app.type("Team / short name / league", "irb").shows("Ironbridge 1 : 0").click("Follow this match")
        // With the search cleared, Following only keeps just the starred match.
        app.type("irb", "").click("Following only").shows("Ironbridge 1 : 0")
        app.click("Me", exact = true).waitFor("Following · 1").waitFor("Ironbridge")
        app.close()
        // Library.init re-reads the saved favourites the way a fresh process would, so the follow
        // below must have been written to storage.
        Library.init() // a new process reads the saved favourites
        // Unfollowing from Me drops the count back to 0.
        AppDriver().waitFor("At a glance").click("Me", exact = true).waitFor("Following · 1").waitFor("Ironbridge")
            .click("Follow this match").waitFor("Following · 0")
    }

    @Test
    fun liveStateFinalWinsThenTheNewestAndScoreAndClockShowOnlyInTheirPhases() {
        // st flattens LiveLogic.state into phase, status, label, clock and the home score as a
        // string; live and review default to the JSON text "null".
        fun st(entry: String, live: String = "null", review: String = "null") =
            LiveLogic.state(J.parse(entry), J.parse(live), J.parse(review)).let { listOf(it.phase, it.status, it.label, it.clock, it.score["home"].str) }
        // Entry: second half, minute 80, score 1–0, score updated at 12:00.
        val e = """{"status": "2H", "minute": 80, "score": {"home": 1, "away": 0}, "scoreUpdatedAt": "2025-06-28T12:00:00Z"}"""
        // A final status wins over a newer one; then the newest observation wins.
        assertEquals(listOf("finished", "FT", "完场", null, "2"),
            st(e, review = """{"result": {"status": "FT", "score": {"home": 2, "away": 0}, "observedAt": "2025-06-28T11:00:00Z"}}"""))
        // The live capture at 12:30 is newer than the entry's 12:00, so it wins: HT, with minute
        // 45 plus extra 2 shown as "45+2′" and a home score of 1.
        val live = """{"match": {"status": "HT", "minute": 45, "extra": 2, "score": {"home": 1, "away": 1}}, "capturedAt": "2025-06-28T12:30:00Z"}"""
        assertEquals(listOf("live", "HT", "中场休息", "45+2′", "1"), st(e, live))
        // Moving the capture to 11:30 makes it older than the entry's 12:00, so the entry's 2H at
        // 80′ and 1–0 win instead.
        assertEquals(listOf("live", "2H", "进行中", "80′", "1"), st(e, live.replace("12:30", "11:30")))
        // Lower case and status_detail are read; no score before kickoff or for a postponement, but one for an abandonment.
        assertEquals(listOf("live", "1H", "进行中", "12′", "0"),
            st("""{"status_detail": {"short": "1h", "elapsed": 12, "extra": 0}, "score": {"home": 0, "away": 0}}"""))
        // With no status the entry reads as NS; minute 3 and the 0–0 score are dropped before
        // kickoff.
        assertEquals(listOf("upcoming", "NS", "未开赛", null, null), st("""{"minute": 3, "score": {"home": 0, "away": 0}}"""))
        // A postponement is "changed" with no clock and no score.
        assertEquals(listOf("changed", "PST", "比赛延期", null, null), st("""{"status": "PST", "score": {"home": 0, "away": 0}}"""))
        // An abandonment is also "changed" but keeps its score (home 1).
        assertEquals(listOf("changed", "ABD", "比赛腰斩", null, "1"), st("""{"status": "ABD", "score": {"home": 1, "away": 0}}"""))
        // An unknown status code is kept as it is but counts as upcoming, with no score.
        assertEquals(listOf("upcoming", "XYZ", "状态待确认", null, null), st("""{"status": "XYZ"}"""))
    }
}
