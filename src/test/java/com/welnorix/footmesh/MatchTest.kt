package com.welnorix.footmesh

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import com.welnorix.footmesh.core.Account
import com.welnorix.footmesh.core.AppModel
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.Library
import com.welnorix.footmesh.core.SavedStore
import com.welnorix.footmesh.ui.MatchData
import com.welnorix.footmesh.ui.MatchScreen
import com.welnorix.footmesh.ui.PromoBanner
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The match screen's jobs (issue 8) through MainActivity against the stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class MatchTest {
    init { StandIn.up() }

    private val apps = mutableListOf<AppDriver>()
    private fun start(route: String? = null) = AppDriver(route).also { apps += it }
    private fun open(route: String) = start(route).pump(4500)

    /** Closes the apps and lets their last loads land on the main looper (none may be lost to the next test). */
    @After fun settle() {
        apps.forEach { runCatching { it.close() } }
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
    }

    /** Runs [work] in the app's own scope, as its screens do, and waits for it. */
    private fun AppDriver.run(work: suspend () -> Unit): AppDriver { val job = activity.lifecycleScope.launch { work() }; return waitUntil("done") { job.isCompleted } }
    private fun entry(id: String): J = AppModel.entry(id)!!
    private fun view(id: String): J = entry(id).let { SavedStore.load(it["resources"]["view"], it["identity"]) }
    private fun AppDriver.web(): WebView {
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        waitUntil("a web view") { find(activity.window.decorView) != null }
        return find(activity.window.decorView)!!
    }

    @Test
    fun headerShowsStateScoreVenueFollowsAndRetries() {
        var app = open("match/3006?page=analysis").waitFor("Half-time 1:0")
        for (t in listOf("Harbor League", "Harbor City", "North Vale", "2 : 1", "Finished", "Half-time 1:0", "R. Pell")) assertTrue(t, app.has(t))
        app.click("Follow", exact = true).waitFor("Unfollow")
        assertTrue(Library.isFavorite("3006"))
        app.close()
        // A live match shows its clock; a deep link opens its tab.
        app = open("match/3008?page=odds").waitFor("Bet365")
        assertTrue(app.texts().any { Regex("^Live \\d+(\\+\\d+)?′$").matches(it) })
        assertEquals("Odds", app.texts()[1])
        app.close()
        // A failed load shows Retry, which loads it again.
        app = start().waitFor("Bramley")
        StandIn.down()
        try { app.click("Bramley", exact = true).waitFor("Retry") } finally { StandIn.up() }
        // The restarted stand-in moved its clock: the index is read again (as Home does), then Retry loads the match.
        app.run { AppModel.load(true) }.click("Retry").waitFor("Waiting for kick-off")
    }

    @Test
    fun analysisShowsBasicAiTheProLockAndThePromo() {
        val app = start().waitFor("Harbor City vs North Vale").click("Harbor City vs North Vale").waitFor("FootMesh AI")
        val v = view("3006")
        for (t in listOf(v["basic"]["homeWinProbability"].str + "%", "Expected goals", "Score candidates", v["basic"]["mostLikelyScore"].str!!, v["basicAnalysis"]["headline"].str!!,
            v["basicAnalysis"]["riskNote"].str!!)) assertTrue(t, app.has(t))
        app.waitFor("Harbor League match centre", 40)
        app.click("Full basic AI explanation").waitFor(v["basicAnalysis"]["paragraphs"][2].str!!)
        app.click("Notes and risks").waitFor(v["basic"]["qualityMessage"].str!!)
        // The Pro segment: sign in when signed out…
        app.click("See the Pro three-play picks").waitFor("Pro reading").click("Sign in / Register").waitFor("Sign in to FootMesh")
        // …Pro plans when signed in without Pro (signing in closes the sign-in screen)…
        app.run { Account.loginWithPassword("demo@example.com", "footmesh-demo") }.waitFor("See Pro plans").click("See Pro plans").waitFor("Pro benefits")
        // …and the Pro page for a Pro reader (made Pro here by test code only).
        try {
            AppModel.pro = true
            app.run { AppModel.load(true) }.click("Back").waitFor("Open Pro analysis").waitFor("A Pro analysis is saved").click("Open Pro analysis")
            assertTrue(shadowOf(app.web()).lastLoadedUrl.endsWith("#pro-chief?fixture=3006&tier=pro"))
        } finally { AppModel.pro = false }
    }

    @Test
    fun lineupShowsExpectedPreviousAndOfficialAndAPlayerSheet() {
        val app = open("match/3009?page=lineup").waitFor("Expected players for this match")
        val v = view("3009")
        val expected = v["expected"]["home"]["players"].array.map { it["player_name"].str!! }
        // On the pitch and in the list.
        expected.forEach { n -> assertEquals(n, 2, app.texts().count { it == n }) }
        for (t in listOf("Starters", "Bench", "Absentees", v["absences"]["home"][0]["name"].str!!, v["expected"]["home"]["formation"].str!!)) assertTrue(t, app.has(t))
        app.click("Previous", exact = true).waitFor("vs " + v["previous"]["home"]["opponent_name"].str!!)
        app.click("Official", exact = true).waitFor("Confirmed players for this match")
        assertTrue(app.has(expected.last()) && !app.has("Official line-up not obtained yet"))
        // A player's sheet.
        app.click(expected.last(), exact = true).waitFor("Age").waitFor(entry("3009")["home"].str + " · Official")
    }

    @Test
    fun oddsShowTheMarketsByCompanyAllCompaniesAndMoreMarkets() {
        val app = open("match/3006?page=odds").waitFor("Bet365")
        for (t in listOf("Company", "Return rate", "Opening", "Current", "Pinnacle", "More markets", "Both teams to score", "Correct score")) assertTrue(t, app.has(t))
        assertFalse(app.has("Marathonbet"))
        app.click("Show all 9 quotes").waitFor("Marathonbet")
        app.click("Handicap", exact = true).waitUntil("handicap lines") { "Line" in app.texts() }
        app.click("Totals", exact = true).waitFor("Total goals")
    }

    @Test
    fun liveShowsPeriodsEventsGoalsOnlyLiveOddsAndUpdatesByPolling() {
        val app = start().waitUntil("index loaded") { AppModel.entry("3008") != null }
        // The documents were made at the index's capture minute; a poll a minute later tells another clock.
        val made = Instant.parse(AppModel.index["catalogs"][AppModel.currentDate]["capturedAt"].str!!)
        val minute = entry("3008")["minute"].int!!
        while (Instant.now().isBefore(made.plusSeconds(61))) Thread.sleep(500)
        val polls = StandIn.served("/api/watched-live")
        app.close()
        val live = open("match/3008?page=live").waitFor("Team performance")
        live.waitUntil("the clock moved by a poll") { StandIn.served("/api/watched-live") > polls && live.has("Live ") && !live.has("Live $minute′") }
        for (t in listOf("Live odds", "Scorers", "Shots on target", "Possession")) assertTrue(t, live.has(t))
        // Goals only hides the cards among the events.
        assertTrue(live.has("Yellow card"))
        assertFalse(live.toggle().has("Yellow card"))
        // A period's statistics, and all of them.
        live.click("First half", exact = true).click("All statistics").waitFor("Saves")
    }

    @Test
    fun proPageLoadsTheWebAnalysisWithTheSessionAndSendsOtherHostsToTheBrowser() {
        runBlocking { Account.loginWithPassword("demo@example.com", "footmesh-demo") }
        val app = open("pro/3006?page=pro-market").waitFor("Pro analysis")
        val web = app.web()
        assertEquals("${StandIn.origin}/?lang=en#pro-market?fixture=3006&tier=pro", shadowOf(web).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(StandIn.origin).contains("mf_np_session=${Account.token}"))
        fun go(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = true; override fun isRedirect() = false
            override fun hasGesture() = true; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertFalse(go("${StandIn.origin}/next"))
        assertTrue(go("https://news.example/a"))
        assertEquals(Uri.parse("https://news.example/a"), app.lastStarted()!!.data)
        // A link that no installed app takes opens nowhere, and the page stays.
        shadowOf(app.app).checkActivities(true)
        assertTrue(go("nohandler:page"))
    }

    // ---------------------------------------------------------------- the rules

    @Test
    fun deepLinkPagesOpenTheirTabAndMarket() {
        val app = start().waitUntil("index loaded") { AppModel.entry("3006") != null }
        for ((pages, title, shows) in listOf(
            Triple("odds odds-1x2", "Odds", "Return rate"), Triple("odds-ah", "Odds", "Line"), Triple("odds-ou", "Odds", "Total goals"),
            Triple("data league schedule statistics h2h form strength", "Data", null), Triple("lineup", "Line-up", "Expected players for this match"),
            Triple("live", "Live", "Team performance"), Triple("intel match-news", "Intel", null), Triple("pro", "Analysis", "Pro reading"),
            Triple("analysis other", "Analysis", "FootMesh AI"))) for (page in pages.split(" ")) {
            app.activity.setContent { key(page) { CompositionLocalProvider(LocalNav provides rememberNavController()) { MatchScreen("3006", page) } } }
            app.waitUntil("$page on $title") { app.texts().getOrNull(1) == title && (shows == null || shows in app.texts()) }
        }
    }

    @Test
    fun theMatchPromoFollowsItsLeague() {
        val app = start()
        val league = mutableStateOf("77")
        app.activity.setContent { CompositionLocalProvider(LocalNav provides rememberNavController()) { PromoBanner("match_detail", "3006", league.value) } }
        app.waitFor("Harbor League match centre", 40)
        league.value = "78"
        app.waitFor("Highland League reports", 40)
    }

    @Test
    fun matchDataChoosesItsRolesAndChecksTheIdentity() {
        runBlocking { AppModel.load(true) }
        val e = entry("3007"); val r = e["resources"]
        fun load(entry: J) = MatchData().also { runBlocking { it.load(entry) } }
        fun roles(vararg kv: Pair<String, J>) = e.with("resources", J.O(r.obj + kv))
        // statisticsCurrent before statistics; a listed statistics that fails stays null.
        assertEquals(1, load(roles("statisticsCurrent" to r["statistics"], "statistics" to r["base"])).statistics["schema_version"].int)
        assertTrue(load(roles("statistics" to r["statistics"].with("revision", J.S("0".repeat(64))))).statistics.isNull)
        // No view listed: still ready; odds fall back to the view's companies (竞彩 left out).
        val bare = load(e.with("resources", J.O(r.obj - "view")))
        assertEquals(MatchData.Phase.Ready, bare.phase)
        assertTrue(bare.view.isNull)
        bare.current = J.Null
        bare.view = J.parse("""{"companies":[{"bookmaker":"A"},{"bookmaker":"竞彩官方"}]}""")
        assertEquals(listOf("A"), bare.companies.map { it["bookmaker"].str })
        // Statistics from the view's recent matches: finished rows with paired metrics, prefixes stripped.
        val s = MatchData.statisticsFromView(J.parse("""{"recentAll":{"home":[
            {"status":"FT","date":"2025-01-02T00:00:00Z","fixture_id":"fixture:9","shots":5,"shots_against":3,"xg":1.2,"xga":0.4},
            {"status":"NS","date":"2025-01-09T00:00:00Z","shots":1,"shots_against":1},{"status":"FT","date":"2025-01-01T00:00:00Z","corners":2}]}}"""), e)
        val row = s["history"]["home"].array.single()
        assertEquals(listOf("9", "5", "0.4"), listOf(row["fixture_id"].str, row["metrics"]["Total Shots"]["for"].str, row["metrics"]["expected_goals"]["against"].str))
        // The identity: another publication fails the load; the same kickoff written in another offset passes.
        val id = e["identity"]
        assertTrue(load(e.with("identity", id.with("publication", J.S("pub-other")))).phase is MatchData.Phase.Failed)
        val shifted = Instant.parse(id["kickoff"].str).atOffset(ZoneOffset.ofHours(8)).toString()
        assertEquals(MatchData.Phase.Ready, load(e.with("identity", id.with("kickoff", J.S(shifted)))).phase)
    }

    /** Runs syncLive with its waits recorded instead of waited, stopping at the [n]th. */
    @OptIn(InternalCoroutinesApi::class)
    private fun polls(entry: J, n: Int): Pair<List<Long>, J> {
        val waits = mutableListOf<Long>()
        val clock = object : CoroutineDispatcher(), Delay {
            override fun dispatch(context: CoroutineContext, block: Runnable) = block.run()
            override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
                waits += timeMillis
                if (waits.size < n) continuation.resume(Unit) else continuation.cancel()
            }
        }
        val d = MatchData()
        runCatching { runBlocking(clock) { d.syncLive(entry) } }
        return waits to d.live
    }

    @Test
    fun pollingAcceptsOnlyItsMatchAndBacksOff() {
        runBlocking { AppModel.load(true) }
        val live = entry("3008"); val id = live["identity"]
        // Accepted (kickoff in another offset too): the live document replaced, next poll as the server says.
        val (w, doc) = polls(live.with("identity", id.with("kickoff", J.S(Instant.parse(id["kickoff"].str).atOffset(ZoneOffset.ofHours(-5)).toString()))), 2)
        assertEquals(listOf(30_000L, 30_000L), w)
        assertEquals("3008", doc["match"]["fixture_id"].str)
        // A finished match: no next poll, polling stops.
        assertEquals(emptyList<Long>(), polls(entry("3006"), 3).first)
        // Another publication or a failed request: not accepted, waits of 1, 2, 4, 5, 5 minutes.
        for (e in listOf(live.with("identity", id.with("publication", J.S("pub-x"))), live.with("identity", id.with("date", J.S("2001-01-01"))))) {
            val (waits, kept) = polls(e, 5)
            assertEquals(listOf(60_000L, 120_000L, 240_000L, 300_000L, 300_000L), waits)
            assertTrue(kept.isNull)
        }
        // Only an all-digit id is polled.
        assertEquals(emptyList<Long>(), polls(live.with("id", J.S("m-3008")), 3).first)
    }
}
