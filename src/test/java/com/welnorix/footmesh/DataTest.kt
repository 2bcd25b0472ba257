package com.welnorix.footmesh

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.dp
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.ui.RadarPolicy
import com.welnorix.footmesh.ui.StrengthModel
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The match screen's data tab (issue 9): strength, fundamentals, statistics, corners, more. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    init { StandIn.up() }

    /** The day's first match, Harbor City – North Vale, as a reader goes through its data tab. */
    @Test
    fun theDataTabShowsTheStandInsRowsInEachSubTab() {
        val app = AppDriver("match/3006?page=data").pump(4500).waitFor("Fundamentals")
        // Strength: the radar's scored axes, the squad kept aside without a score, the league card first.
        for (axis in listOf("Attack", "Defence", "Recent form", "Meetings and fit", "Competition", "Schedule and conditions")) app.waitFor(axis)
        app.waitFor("Squad view ›").waitFor("League standing").waitFor("Harbor City：rank 6, 38 pts from 29 games")
        // The dimension rows; one opens its detail card, whose per-match samples list the saved matches.
        app.click("Basic data comparison").waitFor("Attacking output").waitFor("Fixture load").waitFor("Squad and absences")
        app.click("Chance creation", exact = true).click("Basic data comparison").waitFor("Attack · Chance creation")
        app.click("Per match").waitFor("Harbor City  7/7 matches recorded").waitFor("Riverside · Away")
        // Match records: the meetings of the history card, the older one as background.
        app.click("Meetings and fit", exact = true).waitFor("Meetings · last 24 months").waitFor("earlier background")
        // The window and venue chips rebuild the model.
        app.click("Recent form", exact = true).waitFor("Latest 10 matches · Home 7 / Away 7 matches")
        app.click("Show both teams' matches").waitFor("Cliffside")
        app.click("Last 5", exact = true).waitFor("Latest 5 matches · Home 5 / Away 5 matches")
        app.click("Own home games", exact = true).waitFor("Latest 5 matches · Home 3 / Away 1 matches").waitFor("Attack view ›")

        // Fundamentals: form with its count and venue chips, head to head, schedule.
        app.click("Fundamentals", exact = true).waitFor("Last 5  matches").waitFor("Cliffside")
        app.click("Last 10", exact = true).waitFor("Last 10  matches").waitFor("Oak Park")
        app.click("Away", exact = true).waitUntil("only away rows") { !app.has("Cliffside") && app.has("Bay Town") }
        app.click("Head to head", exact = true).waitFor("Head-to-head record").waitFor("3 : 1")
        app.click("Schedule", exact = true).waitFor("Next 14 days").waitFor("vs Westport").waitFor("@ Stonegate")

        // Statistics: metric, range, venue, group and per-match side.
        app.click("Statistics", exact = true).waitFor("Expected goals · per-match averages, regular time").waitFor("Team per match")
        app.click("Shots on target", exact = true).waitFor("Shots on target · per-match averages, regular time")
        app.click("All saved", exact = true).waitFor("Oak Park")
        app.click("Away", exact = true, first = true).waitUntil("away matches only") { !app.has("Oak Park") && app.has("Bay Town") }
        app.click("Cards / fouls", exact = true).waitFor("Fouls · per-match averages, regular time")
        app.click("North Vale", exact = true).waitFor("Riverside")
        app.click("Meetings", exact = true).waitUntil("the meetings") { app.texts().count { it == "Meetings" } == 2 }
        // Corners: the corner kicks only, with the meetings' corners.
        app.click("Corners", exact = true).waitFor("Corners · per-match averages, regular time").waitFor("Total per match")
        // More: the extras' advice and markets.
        app.click("More", exact = true).waitFor("Winner: Harbor City").waitFor("Asian handicap").waitFor("Home -0.5").waitFor("Corners over/under")
    }

    @Test
    fun aRadarLabelWiderThanTheRadarStartsAtItsEdge() {
        val app = AppDriver()
        val label = "A label far wider than the radar"
        app.activity.setContent { Layout({ Text(label) }, Modifier.size(10.dp), RadarPolicy(1)) }
        assertEquals(0f, app.waitFor(label).left(label))
    }

    private fun ago(days: Double) = Instant.now().minusSeconds((days * 86400).toLong()).toString()

    /** A team's saved match: [id], [days] ago, venue, score, xG for and against. */
    private fun row(id: String, days: Double, venue: String, gf: Int, ga: Int, status: String = "FT",
                    comp: String = "Harbor League", xg: Double? = null) =
        """{"fixture_id":"fixture:$id","date":"${ago(days)}","status":"$status","venue":"$venue","opponent":"X$id",
            "competition":"$comp","competition_id":"${if (comp == "Other Cup") 99 else 77}","goals_for":$gf,"goals_against":$ga
            ${xg?.let { ""","metrics":{"expected_goals":{"for":$it,"against":1.0}}""" } ?: ""}}"""

    private val entry = J.parse("""{"home":"Alpha","away":"Beta","home_team_id":"1","away_team_id":"2","competition_id":"77","competition_season":"2025"}""")

    private fun build(home: List<String>, away: List<String>, count: Int = 10, venue: String = "all", base: J = J.Null) =
        StrengthModel.build(J.Null, entry, base,
            J.parse("""{"history":{"home":[${home.joinToString(",")}],"away":[${away.joinToString(",")}]}}"""), count, venue)

    private fun ids(rows: List<J>) = rows.map { it["fixture_id"].str!!.removePrefix("fixture:") }

    @Test
    fun buildKeepsTheWindowAndTheVenue() {
        val home = listOf(row("h1", 1.0, "home", 2, 0), row("h2", 3.0, "away", 1, 1), row("h1", 4.0, "home", 0, 3),
            row("fr", 5.0, "home", 0, 1, comp = "Club Friendly"), row("aet", 7.0, "away", 3, 1, status = "AET"),
            row("next", -2.0, "home", 1, 0), row("h6", 9.0, "home", 1, 0), row("h7", 11.0, "away", 0, 0),
            row("h8", 13.0, "home", 2, 2), row("h9", 15.0, "away", 1, 2), row("h10", 17.0, "home", 4, 0),
            row("gap", 220.0, "away", 1, 0), row("old", 400.0, "home", 1, 0))
        val away = listOf(row("a1", 2.0, "home", 1, 0), row("a2", 4.0, "away", 0, 0), row("a3", 6.0, "away", 2, 1))
        // Past, finished (FT), non-friendly, once per fixture (the newest copy), newest first; cut at a gap over 180 days.
        assertEquals(listOf("h1", "h2", "h6", "h7", "h8", "h9", "h10"), ids(build(home, away).recent[0]))
        assertEquals(listOf("h1", "h2", "h6", "h7", "h8"), ids(build(home, away, count = 5).recent[0]))
        // Each side's own home games; "match" keeps the home side's home games and the away side's away games.
        assertEquals(listOf(listOf("h1", "h6", "h8", "h10"), listOf("a1")), build(home, away, venue = "home").recent.map(::ids))
        assertEquals(listOf(listOf("h1", "h6", "h8", "h10"), listOf("a2", "a3")), build(home, away, venue = "match").recent.map(::ids))
    }

    private fun six(side: String, gf: Int, ga: Int, xg: Double, comp: String = "Harbor League") =
        (1..6).map { row("$side$it", it * 3.0, if (it % 2 == 0) "home" else "away", gf, ga, comp = comp, xg = xg) }

    private fun base(played: Int) = J.parse("""{"capturedAt":"${ago(0.01)}","row":{"fixture":{"competition_id":77,"competition_season":2025,"round":"Regular Season - 9"},
        "teams":{"home":{"id":"team:1"},"away":{"id":"team:2"}},"standings":[{"league":{"id":77,"season":2025,"standings":[[
        {"rank":1,"team":{"id":1},"points":12,"all":{"played":$played,"goals":{"for":9,"against":3}}},
        {"rank":2,"team":{"id":2},"points":6,"all":{"played":$played,"goals":{"for":5,"against":5}}}]]}}]}}""")

    @Test
    fun buildScoresEligibleCoveredMeasuresOncePerGroup() {
        val m = build(six("h", 2, 1, 1.5), six("a", 1, 2, 0.5))
        val attack = m.dimensions.first { it.id == "attack" }
        fun measure(label: String) = attack.metrics.first { it.label == label }
        assertEquals(listOf(2.0, 1.0), measure("场均进球").values)
        assertEquals(listOf(6, 6), measure("场均进球").coverage)
        // The first scored measure of each group counts; the rest of a group, or a field never saved, does not.
        assertTrue(measure("场均进球").scored && measure("场均预期进球").scored)
        assertFalse(measure("场均射正").scored)
        assertFalse(attack.metrics.any { it.label == "场均关键传球" })
        // Scores: the groups' relative pairs, averaged: goals 2:1 gives 66.7, xG 1.5:0.5 gives 75.
        assertEquals(70.83, attack.scores[0]!!, 0.01)
        assertEquals(29.17, attack.scores[1]!!, 0.01)
        // Fewer goals conceded scores higher (1 against 2); xG conceded is level.
        assertEquals(58.33, m.dimensions.first { it.id == "defence" }.scores[0]!!, 0.01)
        // Form's averages are shown, never scored; its trend is.
        val form = m.dimensions.first { it.id == "form" }
        assertFalse(form.metrics.first { it.label == "场均积分" }.scored)
        assertTrue(form.metrics.first { it.label == "近期走势积分" }.scored)

        // Under five matches on a side: nothing recent is scored, and without three axes there is no radar.
        val short = build(six("h", 2, 1, 1.5), six("a", 1, 2, 0.5).take(4))
        assertEquals(listOf(null, null), short.dimensions.first { it.id == "attack" }.scores)
        assertFalse(short.hasRadar)
        assertTrue(short.display.any { it.id == "attack" })

        // Different competitions: form, attack and defence keep their values, unscored, with a note.
        val apart = build(six("h", 2, 1, 1.5), six("a", 1, 2, 0.5, comp = "Other Cup"))
        assertTrue(apart.restricted)
        val attackApart = apart.dimensions.first { it.id == "attack" }
        assertEquals(listOf(null, null), attackApart.scores)
        assertTrue(attackApart.notes[0].startsWith("双方近期比赛不在同一赛事"))
        assertTrue(attackApart.metrics.none { it.scored })
    }

    @Test
    fun theRadarTakesDimensionsWithBothScoresAndSplitsCoveredOnes() {
        val m = build(six("h", 2, 1, 1.5), six("a", 1, 2, 0.5), base = base(4))
        // Attack and defence are covered enough to split into result and process; the schedule lacks its third group.
        assertEquals(listOf("form", "attack-result", "attack-process", "defence-result", "defence-process", "schedule"), m.radar.map { it.id })
        assertTrue(m.hasRadar)
        // The league has scores but too few games played (under 5) for the radar.
        assertTrue(m.dimensions.first { it.id == "league" }.scores.all { it != null })
        // Seven fixed axes; a split axis shows its category's score, one off the radar has none.
        val axes = m.axes.associateBy { it.id }
        assertEquals(StrengthModel.categoryTitles.map { it.first }, m.axes.map { it.id })
        assertEquals(m.dimensions.first { it.id == "attack" }.scores, axes["attack"]!!.scores)
        for (id in listOf("history", "squad", "league")) assertEquals(listOf(null, null), axes[id]!!.scores)
        // Five games played: the league joins the radar.
        assertEquals("league", build(six("h", 2, 1, 1.5), six("a", 1, 2, 0.5), base = base(5)).radar.first().id)
    }

    @Test
    fun pointsAndTheFormTrend() {
        fun r(gf: Int?, ga: Int?) = J.parse("""{"goals_for":${gf ?: "null"},"goals_against":${ga ?: "null"}}""")
        assertEquals(listOf(3.0, 1.0, 0.0, 1.0), listOf(r(2, 1), r(1, 1), r(0, 2), r(null, null)).map(StrengthModel::points))
        // The newest three weigh 50%, the 4th–5th 30%, renormalised over the rows there are.
        assertEquals(3 * (0.5 / 3) / 0.65, StrengthModel.formTrend(listOf(r(1, 0), r(0, 1), r(0, 1), r(0, 1)))!!, 1e-9)
        assertNull(StrengthModel.formTrend(emptyList()))
    }

    @Test
    fun statisticsAveragesCountFinishedMatchesWithAValue() {
        val avg = Class.forName("com.welnorix.footmesh.ui.DataKt").getDeclaredMethod("statAvg",
            Map::class.java, String::class.java, String::class.java, String::class.java).apply { isAccessible = true }
        val home = J.parse("""[
            {"status":"FT","goals_for":2,"goals_against":0,"metrics":{"Total Shots":{"for":10,"against":4},"Ball Possession":{"for":60,"against":40}}},
            {"status":"FT","goals_for":1,"goals_against":1,"metrics":{"Total Shots":{"for":14},"Ball Possession":{"for":120,"against":-20}}},
            {"status":"AET","goals_for":3,"goals_against":3,"metrics":{"Total Shots":{"for":30,"against":30}}},
            {"status":"FT","metrics":{"Expected Goals":{"for":1.5,"against":0.5}}}]""").array
        fun a(metric: String, side: String, who: String = "home") = avg.invoke(null, mapOf("home" to home), metric, who, side)
        // FT only (not AET); a missing value is not 0; a total needs both sides of one match.
        assertEquals(12.0 to 2, a("Total Shots", "for"))
        assertEquals(4.0 to 1, a("Total Shots", "against"))
        assertEquals(14.0 to 1, a("Total Shots", "total"))
        // A percentage outside 0..100 is missing; goals come from the score; "Expected Goals" stands for expected_goals.
        assertEquals(60.0 to 1, a("Ball Possession", "for"))
        assertEquals(1.5 to 2, a("Goals", "for"))
        assertEquals(1.5 to 1, a("expected_goals", "for"))
        assertEquals(null to 0, a("Total Shots", "for", who = "away"))
    }
}
