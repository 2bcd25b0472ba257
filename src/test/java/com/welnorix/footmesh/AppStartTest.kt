/*
 * Checks, under Robolectric, what application start leaves behind and that compiled resource ids
 * match the manifest and resource files. One test reads the state after the runner's own onCreate,
 * then stores a locale, favourites and a fallback session and calls onCreate again to see them
 * read back into I18n, Library, Account and Net. The other maps each R id to its resource name,
 * checks the manifest's theme and icon, and loads the drawables, a theme attribute and the XML
 * file.
 */
package com.welnorix.footmesh

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.welnorix.footmesh.core.Account
import com.welnorix.footmesh.core.I18n
import com.welnorix.footmesh.core.Library
import com.welnorix.footmesh.core.Net
import com.welnorix.footmesh.core.Prefs
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun onCreateLeavesStoresReady() {
        // Robolectric has built FootMeshApp from the manifest and run its onCreate.
        assertTrue(app is FootMeshApp)
        // Nothing has been stored yet, so this is the locale onCreate settles on with empty prefs.
        assertEquals("en", I18n.locale)
        assertTrue(File(app.cacheDir, "saved").isDirectory)

        // A later start reads back what was stored: the language, the favourites, and the session
        // from Account's plain-prefs fallback (there is no AndroidKeyStore to encrypt with).
        Prefs.put("fm-locale", "de")
        Prefs.putList("fm-favorites", listOf("1002", "1001"))
        // commit writes before returning, so the values are in place when onCreate runs again;
        // apply could still be pending.
        app.getSharedPreferences("footmesh-auth-fallback", Context.MODE_PRIVATE).edit()
            .putString("access-token", "tok-1").putString("email", "a@b.co").commit()
        (app as FootMeshApp).onCreate()
        assertEquals("de", I18n.locale)
        assertEquals(listOf("1002", "1001"), Library.favorites.toList())
        // Net.token must equal the stored token too, so the session onCreate restores reaches the
        // network layer.
        assertEquals(listOf("tok-1", "a@b.co", "tok-1"), listOf(Account.token, Account.email, Net.token))
    }

    @Test
    fun rIdsResolveToCompiledResources() {
        mapOf(
            R.style.Theme_FootMesh to "style/Theme.FootMesh",
            R.xml.locales_config to "xml/locales_config",
            R.drawable.footmesh_mark to "drawable/footmesh_mark",
            R.mipmap.ic_launcher to "mipmap/ic_launcher",
        ).forEach { (id, name) -> assertEquals("com.welnorix.footmesh:$name", app.resources.getResourceName(id)) }
        assertEquals(R.style.Theme_FootMesh, app.applicationInfo.theme)
        assertEquals(R.mipmap.ic_launcher, app.applicationInfo.icon)

        for (id in listOf(R.drawable.footmesh_mark, R.mipmap.ic_launcher))
            // Each must load as a bitmap with a width above zero.
            assertTrue(ContextCompat.getDrawable(app, id).let { it is BitmapDrawable && it.intrinsicWidth > 0 })
        // The theme's parent resolves: Material NoActionBar has no title.
        val theme = ContextThemeWrapper(app, R.style.Theme_FootMesh).theme
        assertTrue(theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowNoTitle)).getBoolean(0, false))
        val xml = app.resources.getXml(R.xml.locales_config)
        // Skips the document start and other events up to the first element, the root tag.
        while (xml.next() != XmlPullParser.START_TAG) continue
        assertEquals("locale-config", xml.name)
    }
}
