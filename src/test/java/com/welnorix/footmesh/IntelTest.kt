package com.welnorix.footmesh

import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.ui.Prematch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 10: the match screen's intel tab (job 17) against the stand-in, then Prematch's rules and the story stages. */
@RunWith(RobolectricTestRunner::class)
class IntelTest {
    init { StandIn.up() }

    private fun intel(id: String) = AppDriver("match/$id?page=intel").pump(4500)


    @Test
    fun withoutABriefStoriesTheirTextMoreReportsTheTeamSegmentAndTheInjuryRoster() {
        // Postponed, so no brief: the match's own stories (newest six first) and the roster.
        val app = intel("3010").waitFor("Match news").waitFor("7 full texts in Chinese").waitFor("南磨坊对山丘竞技的比赛延期")
        assertFalse(app.has("南磨坊主场五场不败"))
        app.click("More stories（1）").waitFor("南磨坊主场五场不败")
        // A story opens to its full text, one paragraph a line.
        assertFalse(app.texts().contains("新的比赛日期将在下周公布。"))
        app.click("南磨坊对山丘竞技的比赛延期").waitFor("Hide text")
        assertTrue(app.texts().containsAll(listOf("因场地积水，联赛宣布南磨坊对山丘竞技的比赛延期。", "新的比赛日期将在下周公布。")))
        // Injuries and absences, six a side until all are shown.
        app.waitFor("South Mill · Home · 7").waitFor("Hill Athletic · Away · 3").waitFor("C. Costa")
        assertFalse(app.has("H. Okafor"))
        app.click("Show all").waitFor("H. Okafor").waitFor("Collapse list")
        // The away segment: its stories and the shared ones, its roster.
        app.clickNth("Hill Athletic", 1).waitFor("T. Holt：场地状况影响很大")
        assertTrue(app.has("前瞻：南磨坊主场迎战山丘竞技") && app.has("Hill Athletic · Away · 3"))
        assertFalse(app.has("J. Lind：我们尊重山丘竞技") || app.has("South Mill · Home"))
    }

    @Test
    fun theBriefWithChangesCategoriesEvidenceLimitsAndSourcesThenItsStoriesAndAfterMatchReports() {
        val app = intel("3006").waitFor("AI pre-match intel").waitFor("Harbor City host North Vale; 3 home and 3 away absences on record.")
        app.click("This update · 6 changes").waitFor("Added Harbor City · T. Hale ruled out").waitFor("Added North Vale · E. Ferri ruled out")
        // Key points: two a side; the tabs show a category whole.
        app.waitFor("N. Diaz a doubt")
        assertFalse(app.texts().contains("V. Tanaka a doubt"))
        app.click("Injuries", exact = true, first = true).waitFor("V. Tanaka a doubt")
        app.click("Press", exact = true, first = true).waitFor("L. Moreno: we know what North Vale bring")
        assertFalse(app.texts().contains("T. Hale ruled out"))
        app.click("Line-up", exact = true).waitFor("Officially announced")
        // A fact's evidence: its source, time and paragraph, and the source's link.
        app.click("Key points", exact = true).click("Club Wire See evidence", first = true).waitFor("Original, paragraph 1")
        app.click("Club Wire ↗").opened("https://news.example/3006/in")
        app.click("Information limits · 2 items").waitFor("Not every press conference is saved.")
        app.click("Source list · 4 articles").waitFor("Press Room ↗").click("Press Room ↗").opened("https://news.example/3006/pr")
        // Behind the brief: the stories, and the after-match report on request.
        assertFalse(app.has("港城确认T. Hale缺阵"))
        app.click("Expand", exact = true).waitFor("Original stories and after-match additions").waitFor("港城确认T. Hale缺阵")
        assertFalse(app.has("战报：港城对北谷"))
        app.click("After-match reports · 1").waitFor("战报：港城对北谷")
    }

    private val kickoff = "2030-05-01T18:00:00Z"

    /** A packet whose brief, validation and checks all pass for fixture M; [packet] rewrites a piece of its text. */
    private val base = """{"prematch_intelligence": {"schema_version": 1, "generated_at": "2030-05-01T15:00:00Z", "fixture": {"match_id": "M", "kickoff": "$kickoff"},
        "facts": [{"id": "f1", "side": "away", "category": "press", "title": "T", "summary": "S", "impact": "I", "evidence": [{"source_id": "s1", "paragraph_id": "p2"}]}],
        "sources": [{"id": "s1", "url": "https://x.example", "publisher": "X", "published_at": "2030-05-01T12:00:00Z"}]},
      "prematch_validation": {"schema_version": 1, "fixture": {"match_id": "M", "kickoff": "$kickoff"}, "checked_at": "2030-05-01T16:00:00Z", "status": "current",
        "original_generated_at": "2030-05-01T15:00:00Z", "blocked_source_ids": [], "withdrawn_fact_ids": []},
      "prematch_checks": {"match_id": "M", "kickoff": "$kickoff", "checked_at": "2030-05-01T16:30:00Z", "pending_update": true}}"""

    private fun packet(vararg edits: Pair<String, String>) = J.parse(edits.fold(base) { t, (a, b) -> t.replace(a, b).also { check(it != t) { a } } })

    private fun entry(validation: String = "") = J.parse("""{"id": "M", "kickoff": "2030-05-01T20:00:00+02:00"$validation}""")

    @Test
    fun prematchValidationPicksTheFresherCopyAndGatesTheBriefWhichChecksAlsoMatchTheFixture() {
        assertNotNull(Prematch.brief(packet(), entry()))
        assertNotNull(Prematch.brief(packet(""""prematch_validation"""" to """"unused""""), entry()))
        // The entry's newsValidation replaces the packet's unless older; a withdrawn one drops the brief.
        fun shipped(at: String, status: String) = """, "newsValidation": {"schema_version": 1, "fixture": {"match_id": "M", "kickoff": "$kickoff"},
            "checked_at": "$at", "status": "$status", "original_generated_at": "2030-05-01T15:00:00Z"}"""
        assertEquals("withdrawn", Prematch.validation(packet(), entry(shipped("2030-05-01T16:00:00Z", "withdrawn")))!!["status"].str)
        assertNull(Prematch.brief(packet(), entry(shipped("2030-05-01T17:00:00Z", "withdrawn"))))
        assertNotNull(Prematch.brief(packet(), entry(shipped("2030-05-01T15:30:00Z", "withdrawn"))))
        assertNotNull(Prematch.brief(packet(""""current"""" to """"partially_withdrawn""""), entry()))
        // A validation that fails its own checks, or that withdraws what the brief uses, drops the brief.
        for (edit in listOf(
            """"schema_version": 1, "fixture"""" to """"schema_version": 2, "fixture"""",
            """"checked_at": "2030-05-01T16:00:00Z"""" to """"checked_at": "soon"""",
            """"status": "current"""" to """"status": "stale"""",
            """"original_generated_at": "2030-05-01T15:00:00Z"""" to """"original_generated_at": "2030-05-01T14:00:00Z"""",
            """"blocked_source_ids": []""" to """"blocked_source_ids": ["s1"]""",
            """"withdrawn_fact_ids": []""" to """"withdrawn_fact_ids": ["f1"]""",
        )) assertNull(edit.first, Prematch.brief(packet(edit), entry()))
        assertNull(Prematch.validation(packet(""""kickoff": "$kickoff"}, "checked_at"""" to """"kickoff": "2030-05-02T18:00:00Z"}, "checked_at""""), entry()))
        // Checks count for the fixture's id and kickoff (as an instant) with a readable time.
        assertEquals(true, Prematch.checks(packet(), entry())!!["pending_update"].truthy)
        for (edit in listOf(""""match_id": "M", "kickoff": "$kickoff", "checked_at": "2030-05-01T16:30:00Z"""" to """"match_id": "N", "kickoff": "$kickoff", "checked_at": "2030-05-01T16:30:00Z"""",
            """"kickoff": "$kickoff", "checked_at": "2030-05-01T16:30:00Z"""" to """"kickoff": "2030-05-01T19:00:00Z", "checked_at": "2030-05-01T16:30:00Z"""",
            """"checked_at": "2030-05-01T16:30:00Z"""" to """"checked_at": """""))
            assertNull(edit.second, Prematch.checks(packet(edit), entry()))
    }

    @Test
    fun aStoryIsAfterOnceKickedOffBeforeUpToTheCutoffLateBetweenAndPreKickoffWithoutACutoff() {
        val stage = Class.forName("com.welnorix.footmesh.ui.IntelKt").getDeclaredMethod("stage", J::class.java, J::class.java).apply { isAccessible = true }
        fun stage(at: String?, kickoff: String?, cutoff: String?) = stage.invoke(null,
            J.O(listOfNotNull(at?.let { "published_at" to J.S(it) }).toMap()),
            J.O(listOfNotNull(kickoff?.let { "kickoff" to J.S(it) }, cutoff?.let { "cutoff" to J.S(it) }).toMap())) as String
        val k = kickoff
        val c = "2030-05-01T17:00:00Z"
        assertEquals(listOf("after", "before", "late", "late", "pre_kickoff", "unknown", "unknown"), listOf(
            stage("2030-05-01T18:01:00Z", k, c), stage(c, k, c), stage("2030-05-01T17:30:00Z", k, c), stage(k, k, c),
            stage("2030-05-01T12:00:00Z", k, null), stage(null, k, c), stage("2030-05-01T17:30:00Z", null, c)))
    }
}
