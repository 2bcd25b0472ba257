package com.welnorix.footmesh

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.welnorix.footmesh.core.AppModel
import com.welnorix.footmesh.core.J
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock

/**
 * Drives MainActivity under Robolectric as a user would: reads what the screens show (Compose
 * semantics of every window), clicks and types through the semantics actions, and lets the clock and
 * the network run between steps.
 */
class AppDriver(shot: String? = null) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val controller: ActivityController<MainActivity>

    init {
        // A debuggable install, as the route extra needs.
        if (shot != null) {
            app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.flags =
                app.applicationInfo.flags
        }
        freshUiDispatcher()
        val intent = Intent(app, MainActivity::class.java)
        shot?.let { intent.putExtra("fmShot", it) }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        pump(300)
    }

    val activity: MainActivity get() = controller.get()

    /**
     * Compose keeps one UI dispatcher per JVM, on the first test's Choreographer: when a test ends with a dispatch
     * or a frame pending, Robolectric drops it, and the dispatcher would wait for it through every later test.
     */
    private fun freshUiDispatcher() {
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun set(o: Any, field: String, v: Any) = o.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(o, v)
        set(ui, "choreographer", Choreographer.getInstance())
        set(ui.frameClock, "choreographer", Choreographer.getInstance())
        set(ui, "scheduledTrampolineDispatch", false)
        set(ui, "scheduledFrameDispatch", false)
        ui.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /** Runs the main looper for [ms], in step with real time (the network and coroutine delays run on it). */
    fun pump(ms: Long = 100): AppDriver {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        while (left > 0) {
            val until = SystemClock.uptimeMillis() + minOf(left, 50)
            // One task at a time up to the step's end rather than idleFor: while a menu shows, each frame asks
            // for the next one and moves the clock on, so running "all that is due" would never end.
            while (looper.nextScheduledTaskTime.toMillis().let { it <= until && (it > 0 || !looper.isIdle) }) looper.runOneTask()
            SystemClock.uptimeMillis().let { if (it < until) ShadowSystemClock.advanceBy(Duration.ofMillis(until - it)) }
            Thread.sleep(minOf(left, 50))
            left -= 50
        }
        return this
    }

    /** Brings each Compose root's layout up to date first, as a frame would (this host draws no frames). */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun roots(): List<SemanticsNode> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        val found = mutableListOf<RootForTest>()
        fun walk(v: View) {
            if (v is RootForTest) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        views.filterIsInstance<View>().filter { it.isAttachedToWindow }.forEach(::walk)
        return found.map { it.measureAndLayoutForTest(); it.semanticsOwner.rootSemanticsNode }
    }

    private fun all(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots().forEach(::walk)
        return out
    }

    private fun SemanticsNode.words(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** Every text on screen, in layout order. */
    fun texts(): List<String> = all().flatMap { it.words() }

    fun has(text: String): Boolean = all().any { n -> n.words().any { it.contains(text) } }

    /** Waits (real time) until [text] shows; fails with what shows instead. */
    fun waitFor(text: String, seconds: Int = 20): AppDriver = waitUntil("'$text' shown", seconds) { has(text) }

    /** Waits (real time) until [done]; fails naming [what] and what shows. */
    fun waitUntil(what: String, seconds: Int = 20, done: () -> Boolean): AppDriver {
        val until = System.currentTimeMillis() + seconds * 1000L
        var rounds = 0
        while (!done()) {
            if (System.currentTimeMillis() > until) throw AssertionError("not $what; shown: ${texts()}")
            pump(100)
            // Now and then, the UI dispatcher's and the snapshots' wake-up again, in case Robolectric's looper lost one.
            if (++rounds % 20 == 0) { freshUiDispatcher(); Snapshot.sendApplyNotifications() }
        }
        return this
    }

    /** Waits until [shows] shows and [left] has gone (a screen stays while its exit runs). */
    fun moved(shows: String, left: String): AppDriver = waitUntil("'$shows' without '$left'") { has(shows) && !has(left) }

    private fun node(text: String, exact: Boolean, first: Boolean = false): SemanticsNode =
        all().let { nodes -> val hit = { n: SemanticsNode -> n.words().any { if (exact) it == text else it.contains(text) } }
            if (first) nodes.firstOrNull(hit) else nodes.lastOrNull(hit) }
            ?: throw AssertionError("'$text' not shown; shown: ${texts()}")

    /** Where [text] starts on screen, from the left. */
    fun left(text: String): Float = node(text, true).boundsInRoot.left

    /** Clicks the nearest clickable around [text] (its last showing inside a clickable, or its [first]). */
    fun click(text: String, exact: Boolean = false, first: Boolean = false): AppDriver {
        // The same label may also show as plain text lower down.
        val n = (if (first) null else all().lastOrNull { m -> m.words().any { if (exact) it == text else it.contains(text) } && m.clickable() != null })
            ?: node(text, exact, first)
        return tap(n, text)
    }

    /** The node itself or its nearest ancestor that takes clicks. */
    private fun SemanticsNode.clickable(): SemanticsNode? = generateSequence(this) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }

    private fun tap(n: SemanticsNode, text: String): AppDriver {
        (n.clickable()?.config?.get(SemanticsActions.OnClick)?.action ?: throw AssertionError("'$text' is not clickable"))()
        pump(300)
        return this
    }

    /** Clicks the clickable around the [n]th (from 0) showing of exactly [text], where several read the same. */
    fun clickNth(text: String, n: Int): AppDriver =
        tap(all().filter { it.words().contains(text) }.getOrNull(n) ?: throw AssertionError("no '$text' #$n; shown: ${texts()}"), text)

    /** Whether the clickable around [text] takes clicks (a disabled button does not). */
    fun enabled(text: String): Boolean {
        val n = node(text, true).clickable()
        return n != null && n.config.getOrNull(SemanticsProperties.Disabled) == null
    }

    /** Clicks the first switch (or other toggle) on screen. */
    fun toggle(): AppDriver = tap(all().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }, "the toggle")

    /** Types into the text field that shows [label] (its label or placeholder). */
    fun type(label: String, value: String): AppDriver {
        var n: SemanticsNode? = node(label, false)
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        (n ?: throw AssertionError("no field '$label'")).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        pump(200)
        return this
    }

    /** Scrolls every scrollable on screen by [dy] pixels. */
    fun scroll(dy: Float): AppDriver {
        all().mapNotNull { it.config.getOrNull(SemanticsActions.ScrollBy)?.action }.forEach { it(0f, dy) }
        pump(200)
        return this
    }

    companion object {
        /** As after a new process: the app's objects forget the index that they hold. */
        fun newProcess() {
            for ((name, value) in listOf("index" to J.Null, "phase" to AppModel.Phase.Loading)) {
                @Suppress("UNCHECKED_CAST")
                (AppModel::class.java.getDeclaredField("$name\$delegate").apply { isAccessible = true }.get(null) as MutableState<Any>).value = value
            }
        }
    }

    /** The intent that the app last sent to another app (the browser, a picker). */
    fun lastStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Checks that the last Intent sent to another app views [url] (the browser). */
    fun opened(url: String) = lastStarted()!!.let { assertEquals(listOf(Intent.ACTION_VIEW, url), listOf(it.action, it.dataString)) }

    fun close() = controller.pause().stop().destroy()
}
