package com.welnorix.footmesh

import androidx.compose.runtime.MutableState
import com.welnorix.footmesh.core.Account
import com.welnorix.footmesh.core.AppModel
import com.welnorix.footmesh.core.Library
import com.welnorix.footmesh.ui.WEBSITE_PRO_URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 14: the Pro benefits screen, signed out, signed in, and Pro (set by test code only). */
@RunWith(RobolectricTestRunner::class)
class ProTest {
    init { StandIn.up() }

    @Test
    fun showsWhatProAddsForTheLastReadMatchTheReadersTierAndTheWebsiteLink() {
        // Signed out, nothing read yet: the scope is that of the day's first match.
        Library.lastRead = null
        var app = AppDriver().waitFor("Harbor City").click("Me", exact = true).click("Pro benefits").waitFor("What you can read")
        app.waitFor("Data / line-ups / odds").waitFor("Football / Market / Chief readable")
        app.click("Sign in on the website to become Pro")
        app.opened(WEBSITE_PRO_URL)
        app.click("Sign in", exact = true).waitFor("Sign in to FootMesh")
        app.close()

        // Signed in but not Pro, after reading a match without saved Pro analysis.
        runBlocking { Account.loginWithPassword("demo@example.com", "footmesh-demo") }
        Library.lastRead = AppModel.index["matches"].array.first { it["contentAvailability"]["readableProRoles"].array.isEmpty() }["id"].str
        app = AppDriver("pro-benefits").pump(4500).waitFor("Pro isn't active on this account").waitFor("No saved analysis")
        assertFalse("Sign in" in app.texts())

        // A Pro reader: only test code can make one (the stand-in always answers unpaid).
        @Suppress("UNCHECKED_CAST")
        (Account::class.java.getDeclaredField("me\$delegate").apply { isAccessible = true }.get(null) as MutableState<Account.Me>).value =
            Account.Me(signedIn = true, pro = true, source = "STRIPE", validUntil = "2027-03-01T00:00:00Z", personal = true)
        app.waitFor("Pro active · Website subscription · Valid until 2027-03-01").waitFor("Thanks for your support.")
        assertFalse(app.has("Sign in on the website to become Pro"))
        app.close()
    }
}
