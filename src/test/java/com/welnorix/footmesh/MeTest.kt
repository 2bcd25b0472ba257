/*
 * Exercises the Me screen through AppDriver — reader details, continue reading, time zone, avatar
 * upload and removal, sign out — then calls the rules beneath it directly: avatarJpeg by
 * reflection, Account.safeAvatar, Dates.setZone and Account.refreshTier. me() pauses the
 * Choreographer, signs in or out through Account, then builds a driver and opens Me. Every driver
 * it builds is kept in drivers and closed after each test. The avatar tests answer the photo
 * picker with a content: URI registered on Robolectric's shadow content resolver, which streams a
 * file written with ImageIO.
 */
package com.welnorix.footmesh

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import com.welnorix.footmesh.core.Account
import com.welnorix.footmesh.core.AppModel
import com.welnorix.footmesh.core.AuthError
import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.core.Names
import com.welnorix.footmesh.ui.LiveLogic
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

/** Issue 12: the Me screen's jobs (the page, time zone, avatar, log out) and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class MeTest {
    init { StandIn.up() }

    private val drivers = mutableListOf<AppDriver>()

    @After
    fun close() = drivers.forEach { it.close() }

    private fun me(signedIn: Boolean): AppDriver {
        // Frames wait for the clock, so that the menus' and the spinner's endless frame loops let pump() return.
        ShadowChoreographer.setPaused(true)
        // The sign-in state is set in Account before the AppDriver is built, so the Me page
        // reflects it when it opens.
        runBlocking { if (signedIn) Account.loginWithPassword("demo@example.com", "footmesh-demo") else Account.logout() }
        // "Harbor City" shows the home list has loaded before Me is tapped; "Time zone" shows the
        // Me page is there.
        return AppDriver().also { drivers += it }.waitFor("Harbor City").click("Me", exact = true).waitFor("Time zone")
    }


    /**
     * Builds "home — away" from Names.team, the title text the tests wait for on a match page.
     */
    private fun teams(m: com.welnorix.footmesh.core.J) = Names.team(m, "home") + " — " + Names.team(m, "away")

    @Test
    fun showsTheReaderTheFollowedMatchesContinueReadingLinksAndVersion() {
        var app = me(signedIn = false).waitFor("My match book").waitFor("Signed out · sign in to sync your benefits")
            .waitFor("Sign in / Register").waitFor("Following · 0").waitFor("Version 1.2.12 (22)")
        // The signed-out driver is closed and dropped from drivers before me() builds a signed-in
        // one.
        app.close(); drivers -= app
        app = me(signedIn = true).waitFor("Demo Reader").waitFor("Signed in · demo@example.com").waitFor("Not active")
        // Nothing read yet: the day's first match; there the reader follows it.
        val first = AppModel.index["matches"][0]
        app.click("Back to where you left off").waitFor(teams(first)).click("Follow", exact = true).click("Back", exact = true)
        app.waitFor("Following · 1").waitFor(Names.team(first, "home"))
        // The follow count is the text just before "Following", so it reads "1" after the follow
        // above.
        assertEquals("1", app.texts()[app.texts().indexOf("Following") - 1])
        // Then the match read last.
        val other = AppModel.entries(AppModel.currentDate).first { it["id"] != first["id"] }
        // Opening it from Matches makes it the last match read.
        app.click("Matches", exact = true).click(Names.team(other, "home"), exact = true).waitFor(teams(other)).click("Back", exact = true)
        app.click("Me", exact = true).click("Back to where you left off").waitFor(teams(other)).click("Back", exact = true).waitFor("Time zone")
        app.click("Open FootMesh on the web").opened("https://h5.sample-app.example/")
        app.click("About FootMesh").opened("https://sample-app.example/")
    }

    @Test
    fun aTimeZonePickRegroupsTheDaysAndAutoFollowsTheDevice() {
        val app = me(signedIn = false)
        val entries = AppModel.index["catalogs"].obj.values.flatMap { it["entries"].array }
        // Groups each entry's id by the local date of its kickoff in zone z, giving date → set of
        // ids: the day list expected for that zone.
        fun days(z: ZoneId) = entries.groupBy({ Dates.parse(it["kickoff"].str)!!.atZone(z).toLocalDate().toString() }, { it["id"].str }).mapValues { it.value.toSet() }
        // The grouping the index holds now, with empty catalogs dropped so it compares equal to
        // days(), which never has an empty group.
        fun shown() = AppModel.index["catalogs"].obj.mapValues { c -> c.value["entries"].array.map { it["id"].str }.toSet() }.filterValues { it.isNotEmpty() }
        val device = ZoneId.systemDefault()
        // A zone whose days differ from the device's (one at UTC+8 keeps the catalog's days as they are).
        val pick = Dates.zones.first { z -> ZoneId.of(z).rules.getOffset(Instant.now()).totalSeconds != 8 * 3600 && days(ZoneId.of(z)) != days(device) }
        app.click("Time zone").click(pick, exact = true)
        app.waitUntil("days regrouped in $pick") { shown() == days(ZoneId.of(pick)) }.waitFor("Time zone · $pick")
        // The home side waited for is the day's first match whose status is neither PST nor CANC,
        // since those stay folded away in the list.
        app.click("Matches", exact = true).waitFor("${AppModel.currentDate} · Saved fixtures")
            // The day's first match that the list shows (a postponed one stays folded away).
            .waitFor(Names.team(AppModel.entries(AppModel.currentDate).first { LiveLogic.state(it).status !in setOf("PST", "CANC") }, "home"))
        // Picking "Auto" with the device's zone id returns to following the device.
        app.click("Me", exact = true).click("Time zone").click("Auto · ${device.id}")
        app.waitUntil("days regrouped in the device's zone") { shown() == days(device) }.waitFor("Time zone · ${Dates.zoneLabel}")
        // After Auto no zone is kept, so the saved value is the empty string.
        assertEquals("", Dates.savedZone)
    }

    /** A picked photo, as the picker hands it on: a content: URI. */
    private fun photo(file: File): Uri = Uri.parse("content://photos.example/picked/${file.name}").also { uri ->
        shadowOf(app().contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
    }

    /** Answers the photo picker that the avatar opened with [file]. */
    private fun AppDriver.pick(file: File) {
        // The picker request is the last intent the activity started; !! fails the test if tapping
        // the avatar started none.
        val asked = lastStarted()!!
        // Hands the activity RESULT_OK with the photo's URI as its data, as the picker would.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(photo(file)))
        // pump(300) gives the app time to handle the result before the caller waits for its
        // effects.
        pump(300)
    }

    /**
     * Writes a blank RGB PNG of w × h into the cache dir; the name carries the size, so images of
     * different sizes get different files.
     */
    private fun image(w: Int, h: Int): File = File(app().cacheDir, "photo-${w}x$h.png").also {
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it)
    }

    private fun app(): Context = androidx.test.core.app.ApplicationProvider.getApplicationContext()

    @Test
    fun theAvatarIsPickedCroppedUploadedShownAndRemoved() {
        val app = me(signedIn = true)
        // Not an image: nothing is sent.
        app.click("Change photo", exact = true).pick(File(app().cacheDir, "notes.txt").apply { writeText("not a picture") })
        // The text file cannot be decoded as an image, so the only effect is the failure toast.
        app.waitUntil("the failure toast") { ShadowToast.getTextOfLatestToast() == "Upload failed; try another picture" }
        // Counts avatar-asset requests already served, so the check below can see the new photo
        // being fetched.
        val fetched = StandIn.served("/avatar-assets/")
        // A 900 × 600 image, wider than tall, so the upload has to be cropped to a square.
        app.click("Change photo", exact = true).pick(image(900, 600))
        app.waitUntil("the new photo") { Account.me.avatarUrl != null }
        assertEquals("Photo updated", ShadowToast.getTextOfLatestToast())
        val url = Account.me.avatarUrl!!
        // The uploaded photo's URL must lie under StandIn's origin in /avatar-assets/.
        assertTrue(url, url.startsWith("${StandIn.origin}/avatar-assets/"))
        // What the stand-in got: a square JPEG of at most 512 px, which the screen shows.
        val sent = URL(url).readBytes()
        // A JPEG starts with the bytes FF D8.
        assertEquals(listOf(0xFF, 0xD8), sent.take(2).map { it.toInt() and 0xFF })
        // The 900 × 600 source arrives as 512 × 512: cropped to a square and capped at 512.
        BitmapFactory.decodeByteArray(sent, 0, sent.size).let { assertEquals(listOf(512, 512), listOf(it.width, it.height)) }
        // Laid out (as a frame would), the avatar fetches it too.
        app.waitUntil("the photo loaded") { app.has("Change photo") && StandIn.served("/avatar-assets/") >= fetched + 2 }
        // With a photo, a tap offers to change or remove it.
        app.click("Change photo", exact = true).click("Remove photo")
        // Removing the photo clears avatarUrl.
        app.waitUntil("the photo removed") { Account.me.avatarUrl == null }
        assertEquals("Photo removed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logOutEndsTheSessionHereAndAtTheService() {
        val app = me(signedIn = true).waitFor("Signed in · demo@example.com")
        // The token is kept before signing out so the service can be asked about it afterwards.
        val token = Account.token!!
        app.click("Sign out").waitFor("Signed out · sign in to sync your benefits").waitFor("Sign in / Register").waitFor("My match book")
        assertFalse(Account.signedIn)
        // Calling "me" with the old token must fail with UNAUTHORIZED, showing the session ended
        // at the service too.
        assertEquals("UNAUTHORIZED", assertThrows(AuthError::class.java) { Account.call("me", "GET", bearer = token) }.code)
        // Re-reading stored state as on a fresh start still finds no token, so sign out also
        // cleared what was stored.
        Account.init(app())
        assertNull(Account.token)
    }

    // ---------------------------------------------------------------------------------- rules

    @Test
    fun avatarJpegScalesAndCropsToASquareOfAtMost512() {
        // avatarJpeg is a private top-level function, so it is reached through its file's class
        // AvatarKt and invoked as a static method with a null receiver.
        val jpeg = Class.forName("com.welnorix.footmesh.ui.AvatarKt")
            .getDeclaredMethod("avatarJpeg", Context::class.java, Uri::class.java).apply { isAccessible = true }
        // Returns the decoded width and height, or null when avatarJpeg returns no bytes.
        fun side(w: Int, h: Int) = (jpeg.invoke(null, app(), photo(image(w, h))) as ByteArray?)
            ?.let { b -> BitmapFactory.decodeByteArray(b, 0, b.size).let { listOf(it.width, it.height) } }
        // 2000 × 1500 is capped at 512 × 512; 300 × 400 is cropped to its short side, 300 × 300;
        // 40 × 700 gives 40 × 40; a short side of 31 gives no JPEG at all.
        assertEquals(listOf(listOf(512, 512), listOf(300, 300), listOf(40, 40), null),
            listOf(side(2000, 1500), side(300, 400), side(40, 700), side(31, 500)))
    }

    @Test
    fun safeAvatarTakesOnlyContentAddressedJpegsOfTheAppsHosts() {
        // Forty lowercase hex characters.
        val hex = "0123456789abcdef0123456789abcdef01234567"
        assertEquals("${StandIn.origin}/avatar-assets/$hex.jpg", Account.safeAvatar("${StandIn.origin}/avatar-assets/$hex.jpg"))
        // Each of these must be refused: null, another host, uppercase hex, 39 characters, a .png,
        // a query string and another path.
        for (u in listOf(null, "https://elsewhere.example/avatar-assets/$hex.jpg", "${StandIn.origin}/avatar-assets/${hex.uppercase()}.jpg",
            "${StandIn.origin}/avatar-assets/${hex.drop(1)}.jpg", "${StandIn.origin}/avatar-assets/$hex.png",
            "${StandIn.origin}/avatar-assets/$hex.jpg?x=1", "${StandIn.origin}/img/$hex.jpg"))
            assertNull(u, Account.safeAvatar(u))
    }

    @Test
    fun theZoneLabelIsTheZonesGmtOffsetOrBeijingTimeAndSetZoneSavesOrForgetsThePick() {
        // Sets the zone, then reads back the saved pick, the zone in use and its label.
        fun at(id: String) = Dates.setZone(id).let { listOf(Dates.savedZone, Dates.zone.id, Dates.zoneLabel) }
        // A zone with a part-hour offset shows the minutes (GMT+5:45, and GMT-9:30 below); a
        // whole-hour offset shows just the hours (GMT+9).
        assertEquals(listOf("Asia/Kathmandu", "Asia/Kathmandu", "GMT+5:45"), at("Asia/Kathmandu"))
        assertEquals(listOf("Pacific/Marquesas", "Pacific/Marquesas", "GMT-9:30"), at("Pacific/Marquesas"))
        assertEquals(listOf("Asia/Tokyo", "Asia/Tokyo", "GMT+9"), at("Asia/Tokyo"))
        // Asia/Singapore, at +8, gets the named label from L instead of a GMT offset.
        assertEquals(listOf("Asia/Singapore", "Asia/Singapore", L("北京时间")), at("Asia/Singapore"))
        // An unknown id and Auto follow the device.
        assertEquals(ZoneId.systemDefault().id, at("Nowhere/Else")[1])
        // The empty id is Auto: nothing is saved and the device's zone is used.
        assertEquals(listOf("", ZoneId.systemDefault().id), at("").take(2))
    }

    @Test
    fun theTierReloadsTheIndexOnlyWhenProChanges() {
        runBlocking {
            // Forces AppModel.pro to true so the refreshTier call below sees a change from it.
            AppModel.pro = true
            // Counts index loads served so far.
            val loads = StandIn.served("/data/index.json")
            Account.refreshTier()
            // The account comes back not Pro, AppModel.pro follows it, and the index has been
            // loaded once more.
            assertEquals(listOf(false, false, loads + 1), listOf(Account.me.pro, AppModel.pro, StandIn.served("/data/index.json")))
            Account.refreshTier()
            // A second refresh with the tier unchanged loads nothing.
            assertEquals(loads + 1, StandIn.served("/data/index.json"))
        }
    }
}
