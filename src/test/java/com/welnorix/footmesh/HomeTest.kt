package com.welnorix.footmesh

import android.content.Intent
import com.welnorix.footmesh.core.Account
import com.welnorix.footmesh.core.AppModel
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.Library
import com.welnorix.footmesh.core.Names
import com.welnorix.footmesh.core.Prefs
import com.welnorix.footmesh.ui.PromoItem
import com.welnorix.footmesh.ui.Promos
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 5: Home's day overview and the promos (jobs 5 and 6), then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    init { StandIn.up() }

    companion object {
        private val from = if (StandIn.log.exists()) StandIn.log.readLines().size else 0

        /** Promo hits that the stand-in counted since this class started. */
        fun hits(id: Int, kind: String) = StandIn.log.readLines().drop(from).count { it.startsWith("promo hit: id=$id kind=$kind ") }
    }

    /** The match screen's title (its page) and teams. */
    private fun AppDriver.page(): String = texts().let { t ->
        val i = t.indexOfFirst { it.contains(" — ") }
        if (i < 1) "" else t[i - 1] + " | " + t[i].substringBefore(" · ")
    }

    /** The system back. */
    private fun AppDriver.back() = apply { activity.onBackPressedDispatcher.onBackPressed(); pump(300) }

    private fun AppDriver.opens(page: String) = waitUntil("on $page") { page() == page && !has("At a glance") }
        .click("Back", exact = true).waitUntil("back on Home") { has("At a glance") && page() == "" }

    private fun AppDriver.browser(): Intent {
        var i: Intent? = null
        waitUntil("the browser opened") { i = lastStarted(); i != null }
        return i!!
    }

    @Test
    fun theDayOverviewOrdersTheStripListsBasicAiAndOpensMatchPagesAndHeadlines() {
        val app = AppDriver().waitFor("Harbor City")
        // Favourites first, then live, then by kickoff: starring the last kickoff of the day puts it first.
        Library.toggle(AppModel.entries(AppModel.currentDate).last { Names.team(it, "home") == "Bramley" }["id"].str!!)
        app.pump(300)
        val strip = listOf("Bramley", "Eastbridge", "Ironbridge", "Harbor City", "Redcliff", "South Mill", "Westport", "Dunmore")
        assertEquals(strip, strip.sortedBy { app.texts().indexOf(it) })
        app.click("Ironbridge", exact = true).opens("Live | Ironbridge — Marsh Town")
        // Basic AI: every analysed match up to this day (with its probability bar), three until expanded.
        assertTrue(app.has("Home win 52.7%"))
        assertEquals(3, app.texts().count { it.contains(" vs ") && !it.contains("  vs  ") })
        app.click("Show the other 9 analyses")
        val rows = app.texts().filter { it.contains(" vs ") && !it.contains("  vs  ") }
        assertEquals(12, rows.size)
        assertTrue("Stonegate vs Oak Park" in rows) // an earlier day
        assertFalse("South Mill vs Hill Athletic" in rows) // no basic AI
        assertFalse("Bay Town vs Stonegate" in rows) // a later day
        app.click("Redcliff vs Pine Forest").opens("Analysis | Redcliff — Pine Forest")
        // The Pro card: the day's latest match with the chief role, opened on its Pro analysis.
        app.click("Enter as Pro").waitFor("Pro reading").opens("Analysis | Westport — Cliffside")
        app.click("Report: Redcliff v Pine Forest")
        app.browser().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("news.example", it.data!!.host) }
        // The tools open the first card's match (the favourite) and the reviews and news screens.
        app.click("Explore more").click("Odds and movements").opens("Odds | Bramley — Ashford")
        app.click("Explore more").click("Post-match reviews").moved("Match reviews", "At a glance")
        app.back().moved("At a glance", "Match reviews")
        app.click("Explore more").click("News centre").moved("News centre", "Explore more")
    }

    @Test
    fun theHomeBannerOpensItsLinksCountsHitsAndADismissHolds() {
        val app = AppDriver().waitFor("Pro: read the full match analysis")
        app.click("Pro: read the full match analysis").moved("Pro benefits", "At a glance")
        app.click("Back", exact = true).moved("At a glance", "Pro benefits")
        app.waitFor("Live now: Eastbridge v Lakeside Rovers").click("Live now: Eastbridge v Lakeside Rovers")
            .waitUntil("on 3008") { app.page() == "Analysis | Eastbridge — Lakeside Rovers" && !app.has("At a glance") }
        // The match page's banner is a NEWS link.
        app.waitFor("Harbor League match centre").click("Harbor League match centre").moved("News centre", "Harbor League match centre")
        app.back().back().moved("At a glance", "News centre").waitFor("FootMesh on the web").click("FootMesh on the web")
        // A link to the app's own site carries the app's language, and a handoff once signed in.
        assertEquals("https://h5.pitchapp.example/?lang=en#news", app.browser().dataString)
        runBlocking { Account.loginWithPassword("demo@example.com", "footmesh-demo") }
        app.waitFor("FootMesh on the web").click("FootMesh on the web")
        app.browser().data!!.let {
            assertEquals("h5.pitchapp.example/auth/handoff", it.host + it.path)
            assertEquals(listOf("en", "news"), listOf(it.getQueryParameter("lang"), it.getQueryParameter("page")))
            assertTrue(it.getQueryParameter("code")!!.isNotEmpty())
        }
        runBlocking { Account.logout() }
        // A view once per item in the process, though each page showed again; a click each time.
        app.waitUntil("hits counted") { hits(13, "click") == 2 }
        assertEquals(listOf(1, 1, 1), listOf(11, 12, 13).map { hits(it, "view") })
        assertEquals(listOf(1, 1), listOf(11, 12).map { hits(it, "click") })
        // Dismissed, a promo stays away on a later start too.
        app.waitUntil("one dismissible page") { app.texts().count { it == "Close" } == 1 }
        val gone = app.texts().let { it[it.indexOf("×") - 1] }
        app.click("Close").waitUntil("$gone dismissed") { !app.has(gone) }
        app.close()
        AppDriver().waitFor("FootMesh on the web").pump(500).let { assertFalse(it.has(gone)) }
    }

    @Test
    fun theLaunchSplashShowsOnALaterStartOfTheSameDayOpensItsLinkAndSkips() {
        var app = AppDriver().waitFor("At a glance")
        app.waitUntil("the launch promo saved") { File(Promos.dir(app.app), "item.json").exists() }
        assertFalse(app.has("Match day: seven games today"))
        app.close()
        app = AppDriver().waitFor("Skip 3")
        app.click("Match day: seven games today").moved("Saved fixtures", "Skip")
        app.close()
        Prefs.put("fm-promo-launch-day", null) // the next day
        app = AppDriver().waitFor("Skip")
        app.click("Skip").waitUntil("splash closed") { !app.has("Skip") && !app.has("Match day: seven games today") }
    }

    @Test
    fun promoItemOfNeedsAnIdAndAnHttpsImage() {
        val img = "https://h5.pitchapp.example/promo/5.png"
        assertEquals(PromoItem(5, "", img, null, "NONE", null, false, 7), PromoItem.of(J.parse("""{"id": 5, "imageUrl": "$img"}""")))
        for (bad in listOf("""{"imageUrl": "$img"}""", """{"id": "five", "imageUrl": "$img"}""",
                """{"id": 5, "imageUrl": "http://h5.pitchapp.example/promo/5.png"}""", """{"id": 5}"""))
            assertNull(bad, PromoItem.of(J.parse(bad)))
    }

    @Test
    fun aDismissHoldsForTheItemsDaysAndExpiredDismissalsLapse() {
        val now = System.currentTimeMillis()
        Prefs.put("fm-promo-dismissed", """{"8": ${now - 1000}, "9": ${now + 60_000}}""")
        assertEquals(listOf(false, true, false), listOf(8, 9, 7).map(Promos::dismissed))
        Promos.dismiss(PromoItem(7, "home_top", "https://h5.pitchapp.example/promo/7.png", null, "PRO", null, true, 3))
        assertTrue(Promos.dismissed(7))
        val saved = JSONObject(Prefs.get("fm-promo-dismissed")!!)
        assertFalse(saved.has("8")) // lapsed ones are dropped
        assertEquals(now + 3 * 86_400_000.0, saved.getDouble("7"), 60_000.0)
    }

    @Test
    fun theCachedLaunchPromoShowsAtMostOnceADayAndOnlyWhenSaved() {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        assertNull(Promos.cachedLaunch(app))
        assertNull(Prefs.get("fm-promo-launch-day")) // nothing shown, the day is not used up
        val item = PromoItem(21, "launch", "https://h5.pitchapp.example/promo/21.png", "Launch", "LEAGUE", null, true, 1)
        Promos.dir(app).apply { mkdirs() }.let { File(it, "image").writeBytes(byteArrayOf(1)); File(it, "item.json").writeText(item.toJson()) }
        assertEquals(item, Promos.cachedLaunch(app)?.first)
        assertNull(Promos.cachedLaunch(app)) // the same day
        Prefs.put("fm-promo-launch-day", "2000-01-01")
        Promos.dismiss(item)
        assertNull(Promos.cachedLaunch(app))
    }
}
