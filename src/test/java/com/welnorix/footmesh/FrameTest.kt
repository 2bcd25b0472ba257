package com.welnorix.footmesh

import com.welnorix.footmesh.core.I18n
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The frame's jobs (start, bottom bar, language, route extra, the servers down) through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class FrameTest {
    init { StandIn.up() }

    @Test
    fun startsOnHomeAndTheBottomBarOpensEachScreen() {
        val app = AppDriver().waitFor("At a glance").waitFor("Harbor City")
        assertTrue(app.has("English"))
        for ((tab, shows) in listOf("Matches" to "Saved fixtures", "News" to "News centre", "Reviews" to "Match reviews",
            "Me" to "My match book", "Home" to "At a glance")) {
            val before = StandIn.served("/data/index.json")
            app.click(tab, exact = true).waitFor(shows)
            // Home and Matches reload the index when tapped.
            if (tab == "Matches" || tab == "Home") app.waitUntil("reloaded on $tab") { StandIn.served("/data/index.json") > before }
        }
    }

    @Test
    fun aLanguagePickRelabelsAndMirrorsTheUiAndStays() {
        val app = AppDriver().waitFor("At a glance")
        app.click("English", exact = true).waitFor("Language")
        I18n.names.values.forEach { app.waitFor(it) }
        app.click("العربية", exact = true).waitFor("نظرة سريعة").waitFor("الرئيسية")
        // Right to left: the first tab (Home) stands right of the last (Me).
        assertTrue(app.left("الرئيسية") > app.left("حسابي"))
        app.click("المباريات", exact = true).waitFor("المباريات")
        app.close()
        AppDriver().waitFor("نظرة سريعة")
    }

    @Test
    fun theRouteExtraOpensItsRoute() {
        AppDriver("matches").pump(4500).waitFor("Saved fixtures")
        AppDriver("match:odds").pump(4500).waitFor("Handicap").waitFor("Totals")
        // All from the stand-in, which the setting points the app at: the index, the reader, the match's documents.
        listOf("/data/index.json", "/data/_me", "/data/m/").forEach { assertTrue(it, StandIn.served(it) > 0) }
    }

    @Test
    fun withTheServersDownAFirstStartFailsWithRetryAndALaterStartShowsTheSavedIndex() {
        AppDriver.newProcess()
        StandIn.down()
        var app = AppDriver().waitFor("Retry")
        StandIn.up()
        app.click("Retry").waitFor("Harbor City")
        app.close()
        // A new process: nothing in memory, the saved index on disk.
        AppDriver.newProcess()
        StandIn.down()
        app = AppDriver().waitFor("Harbor City")
        assertTrue(!app.has("Retry"))
        StandIn.up()
    }
}
