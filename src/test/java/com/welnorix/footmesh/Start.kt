package com.welnorix.footmesh

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start (scripts/start.sh): runs the app as Android would, against the stand-in, once per
 * route given in -Dstart.routes (each through MainActivity's "fmShot" extra), and writes what each screen
 * shows to target/start/: its texts, and a PNG where Robolectric's native graphics load.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        StandIn.up()
        val out = File("target/start").apply { mkdirs() }
        for (route in System.getProperty("start.routes", "home").split(' ', ',').filter { it.isNotBlank() }) {
            val app = AppDriver(route)
            // The extra opens its route after 4 s; then wait until the screen stops changing.
            app.pump(4500)
            var last = app.texts()
            var still = 0
            while (still < 8) { app.pump(250); val now = app.texts(); if (now == last) still++ else { still = 0; last = now } }
            val name = route.replace(Regex("[^A-Za-z0-9._-]"), "_")
            File(out, "$name.txt").writeText(last.joinToString("\n"))
            println("== $route\n" + last.joinToString(" | "))
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
                val v = app.activity.window.decorView
                val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bitmap))
                File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            app.close()
        }
    }
}
