package com.welnorix.footmesh

import android.net.Uri
import com.welnorix.footmesh.core.AppModel
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.SavedStore
import com.welnorix.footmesh.ui.ReviewLogic
import com.welnorix.footmesh.ui.reviewKey
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

/** Issue 11: the Reviews list and the review detail (jobs 20 and 21) against the stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class ReviewsTest {
    init { StandIn.up() }

    private fun reviews(): AppDriver = AppDriver().waitFor("At a glance").click("Reviews", exact = true).waitFor("Match reviews")

    @Test
    fun theListFiltersByDayAndPlayClearsFiltersWhenEmptyAndShowsMore() {
        val app = reviews().waitFor("7 matches")
        // Six cards, then "more" shows the seventh (the earliest match).
        app.scroll(100000f).click("More reviews").waitUntil("the seventh card") { app.scroll(100000f).has("Stonegate — Oak Park") }
        assertFalse(app.has("More reviews"))
        val first = AppModel.index["reviews"].array.mapNotNull { it["reviewDay"].str }.min()
        // An open menu (a popup) asks for frames without end: let frames come only as the clock moves.
        ShadowChoreographer.setPaused(true)
        app.scroll(-100000f).click("All dates", exact = true).click(first, exact = true).waitFor("2 matches")
        assertTrue(app.has("Bramley — Fairhaven") && !app.has("Redcliff — Pine Forest"))
        // That day has no handicap call: the empty state, and its button clears both filters.
        app.click("Handicap", exact = true).waitFor("No saved reviews for these filters")
        app.click("Clear filters").waitFor("7 matches").waitFor("All dates")
        // The play filter alone keeps the matches that carry a handicap call.
        app.click("Handicap", exact = true).waitFor("4 matches")
        assertFalse(app.has("Greenfield — Silverdale"))
    }

    @Test
    fun aCardRetriesAFailedLoadAndOpensTheReview() {
        val app = AppDriver().waitFor("At a glance")
        // Nothing of the reviews kept from another test of this process.
        (SavedStore::class.java.getDeclaredField("memory").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        StandIn.down()
        // Retry is tapped once Home has gone, on a card that stays.
        app.click("Reviews", exact = true).moved("This review can't be read right now", "At a glance")
        StandIn.up()
        app.click("Retry", exact = true).waitFor("Final score")
        app.click("Open review").waitFor("Half-time").waitFor("Open match")
    }

    @Test
    fun theDetailSwitchesPlaysShowsVerdictsTheTurningPointAndTheReasoningAndOpensTheMatch() {
        val row = J.parse(URL("${StandIn.origin}/data/index.json").readText())["reviews"].array
            .first { it["match"]["id"].str == "3006" && it["tier"].str == "ai" }["resource"]
        val app = AppDriver("review/" + reviewKey(row["url"].str!!, row["revision"].str!!, "result")).pump(4500)
        app.waitFor("Harbor City").waitFor("Backed Harbor City to win; the result agrees")
        assertTrue(app.has("Call matched the result") && app.has("Half-time 1:0"))
        // The 87th-minute penalty turned the call from missed to matched and held to the end.
        assertTrue(app.has("penalty") && app.has("Key moment · Call missed the result → Call matched the result"))
        app.click("Total goals", exact = true).waitFor("Goals call")
        app.click("Read the full reasoning").waitFor("xG 1.41")
        app.scroll(100000f).click("Open match").waitFor("North Vale").waitUntil("the match screen") { !app.has("Match reviews") }
    }

    private fun doc(status: String = "FT", home: Int = 2, away: Int = 1, frozen: Boolean = true, state: String = "ready") = J.parse(
        """{"tier": "ai", "frozenBeforeKickoff": $frozen, "match": {"id": "1", "home": "H", "away": "A"},
        "result": {"state": "$state", "status": "$status", "score": {"home": $home, "away": $away}},
        "judgments": [{"key": "result", "selection": "主胜", "direction": "home"},
          {"key": "handicap", "selection": "主队 -0.75", "direction": "home", "line": -0.75},
          {"key": "goals", "selection": "大 3.25", "direction": "over", "line": 3.25},
          {"key": "goals", "selection": "", "direction": "under", "line": 4}],
        "audit": {"timelineComplete": true, "timeline": [{"index": 0, "side": "home", "score": {"home": 1, "away": 0}},
          {"index": 1, "side": "away", "score": {"home": 1, "away": 1}}, {"index": 2, "side": "home", "score": {"home": 2, "away": 1}}]}}""")

    @Test
    fun verdictsSettleEachPlayOnTheFinalScoreOrWait() {
        val info = ReviewLogic.info(doc(), "all")
        // One verdict per call with a selection; quarter lines settle half on each neighbouring line.
        assertEquals(listOf("方向符合赛果" to "win", "赢半" to "win", "输半" to "loss"), info.verdicts.map { it.label to it.tone })
        assertEquals("看好H取胜，赛果方向一致", info.headline)
        // The turning point: the last change of lead to the final leader, held to the end.
        assertEquals(2, info.pivot)
        assertEquals("让球判断：赢半", ReviewLogic.info(doc(), "handicap").headline)
        val ft = J.parse("""{"status": "FT", "score": {"home": 2, "away": 1}}""")
        assertEquals("走盘" to "push", ReviewLogic.outcome(ft, J.parse("""{"direction": "home", "line": -1}"""), "handicap"))
        assertEquals("全输" to "loss", ReviewLogic.outcome(ft, J.parse("""{"direction": "under", "line": 2.5}"""), "goals"))
        assertEquals("未保存可结算盘口", ReviewLogic.outcome(ft, J.parse("""{"direction": "over"}"""), "goals").first)
        assertEquals("方向未符合赛果", ReviewLogic.info(doc(home = 0), "all").verdicts[0].label)
        for ((d, label) in listOf(doc(frozen = false) to "缺少赛前时间凭证", doc(state = "live") to "暂无最终赛果",
            doc(status = "AET") to "加时 / 点球：需核对90分钟比分", doc(status = "2H") to "等待完赛")) {
            val pending = ReviewLogic.info(d, "all")
            assertEquals(listOf(label to "pending"), pending.verdicts.take(1).map { it.label to it.tone })
            assertEquals("保留原判断，暂不判对错", pending.headline)
        }
    }

    @Test
    fun groupsPickOneRowPerMatchFilterByDayAndPlayAndPutTheNewestFirst() {
        fun row(id: String, kickoff: String, tier: String, day: String, state: String, keys: String) = J.parse(
            """{"tier": "$tier", "reviewDay": "$day", "reviewState": "$state", "judgmentKeys": [$keys],
            "match": {"id": "$id", "kickoff": "$kickoff"}, "resource": {"url": "/r/$id-$tier"}}""")
        val rows = listOf(
            row("1", "2025-06-27T19:00:00Z", "ai", "2025-06-27", "ready", "\"result\", \"goals\""),
            row("1", "2025-06-27T19:00:00Z", "pro", "2025-06-27", "ready", "\"result\", \"handicap\""),
            row("2", "2025-06-28T19:00:00Z", "ai", "2025-06-28", "pending", "\"goals\""),
            row("2", "2025-06-28T19:00:00Z", "pro", "2025-06-28", "pending", ""),
            row("1", "2025-06-20T19:00:00Z", "ai", "2025-06-20", "ready", "\"result\""))
        val all = ReviewLogic.groups(rows, "all", "all")
        // By match and kickoff, newest first; ready beats pending, then a call beats none, then Pro beats basic.
        assertEquals(listOf("2" to "ai", "1" to "pro", "1" to "ai"), all.map { it.id to it.primary["tier"].str })
        assertEquals(listOf(2, 2, 1), all.map { it.records.size })
        assertEquals(listOf("1" to "ai"), ReviewLogic.groups(rows, "all", "goals").filter { it.id == "1" }.map { it.id to it.primary["tier"].str })
        assertEquals(listOf("2"), ReviewLogic.groups(rows, "2025-06-28", "all").map { it.id })
        assertTrue(ReviewLogic.groups(rows, "2025-06-28", "result").isEmpty())
    }

    @Test
    fun theReviewKeyCarriesUrlRevisionAndPlayInOneRouteSegment() {
        val key = reviewKey("/data/reviews/3006-ai.json", "f5ad", "goals")
        assertFalse(key.contains('/') || key.contains('\n'))
        assertEquals(listOf("/data/reviews/3006-ai.json", "f5ad", "goals"), Uri.decode(key).split("\n"))
    }
}
