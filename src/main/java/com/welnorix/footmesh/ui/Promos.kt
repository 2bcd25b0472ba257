package com.welnorix.footmesh.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.navigation.NavHostController
import com.welnorix.footmesh.openMatch
import com.welnorix.footmesh.core.I18n
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.Net
import com.welnorix.footmesh.core.Prefs
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Promos {
  private const val DISMISS = "fm-promo-dismissed"
  private const val LAUNCH_DAY = "fm-promo-launch-day"
  // Process-level once-per-view guard that lives for the app's lifetime.
  // Only consulted for kind="view"; clicks are never deduped.
  private val seen = LinkedHashSet<Int>()

  private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

  private fun request(path: String): String? {
    var c: HttpURLConnection? = null
    return try {
      c = (URL(Net.origin("https://h5.pitchapp.example") + path).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8000; readTimeout = 10000; useCaches = false
        setRequestProperty("Accept", "application/json")
        Net.token?.let { setRequestProperty("Cookie", "mf_np_session=$it") }
      }
      // Any non-2xx status is treated like a network failure and yields null.
      if (c.responseCode !in 200..299) null
      else c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    } catch (e: Throwable) { null } finally { c?.disconnect() }
  }

  // Backend failure yields an empty list; a missing banner is the normal state.
  suspend fun load(
    slot: String, fixture: String? = null, league: String? = null,
  ): List<PromoItem> = withContext(Dispatchers.IO) {
    var p = "/data/_promo?slot=${enc(slot)}&lang=${enc(I18n.locale)}&platform=ANDROID"
    fixture?.let { p += "&fixture=${enc(it)}" }
    league?.let { p += "&league=${enc(it)}" }
    val body = request(p) ?: return@withContext emptyList()
    val json = runCatching { J.parse(body) }.getOrNull() ?: return@withContext emptyList()
    if (!json.get("success").truthy) return@withContext emptyList()
    json.get("data").get("items").array
      .mapNotNull { PromoItem.of(it) }
      .filterNot { dismissed(it.id) }
  }

  fun hit(item: PromoItem, kind: String) {
    // A repeat view of the same id in this process is dropped; clicks always send.
    if (kind == "view" && !seen.add(item.id)) return
    // Fire-and-forget: the response is ignored, and a failure is swallowed inside request.
    Thread { request("/data/_promo/hit?id=${item.id}&kind=$kind&platform=ANDROID") }.start()
  }

  private fun dismissMap(): JSONObject =
    Prefs.get(DISMISS)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

  fun dismissed(id: Int): Boolean =
    dismissMap().optDouble(id.toString(), 0.0) > System.currentTimeMillis()

  fun dismiss(item: PromoItem) {
    val now = System.currentTimeMillis().toDouble()
    val m = dismissMap()
    // Snapshot the keys before removing, so the map is not changed while its key iterator is live;
    // expired entries are pruned here, so the map holds only unexpired ids plus any that expired
    // since the last dismiss.
    m.keys().asSequence().toList().forEach { if (m.optDouble(it, 0.0) < now) m.remove(it) }
    // Expiry is an absolute epoch-millis time, e.g. dismissDays = 3 stores now + 259,200,000.
    m.put(item.id.toString(), now + item.dismissDays * 86_400_000.0)
    Prefs.put(DISMISS, m.toString())
  }

  fun open(item: PromoItem, nav: NavHostController, context: Context) {
    hit(item, "click")
    val target = item.linkTarget.orEmpty()
    when (item.linkType) {
      "MATCH" -> if (target.isNotEmpty()) nav.openMatch(target)
      "LEAGUE" -> nav.navigate("matches")
      "NEWS" -> nav.navigate("news")
      "PRO" -> nav.navigate("pro-benefits")
      "URL" -> if (target.startsWith("https://")) Thread {
        // Off the main looper: signedIn()'s HTTP handoff call is a blocking network round-trip
        // and this is a tap handler, so keep network blocking off the UI thread.
        val uri = signedIn(siteUri(target))
        try {
          context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Throwable) {}
      }.start()
      // Any other link type has no tap target.
    }
  }

  // For the site's own hosts: replaces any "lang" query with the app locale and defaults the fragment to "me".
  fun siteUri(raw: String): Uri {
    val uri = Uri.parse(raw)
    val host = uri.host?.lowercase() ?: return uri
    if (host !in setOf("pitchapp.example", "www.pitchapp.example", "h5.pitchapp.example")) return uri
    // Rebuilding the query without "lang" ensures exactly one lang value, the app's, appended
    // last.
    val builder = uri.buildUpon().clearQuery()
    uri.queryParameterNames.filter { it != "lang" }.forEach { name ->
      uri.getQueryParameters(name).forEach { value -> builder.appendQueryParameter(name, value) }
    }
    builder.appendQueryParameter("lang", I18n.locale)
    if (uri.fragment.isNullOrEmpty()) builder.fragment("me")
    return builder.build()
  }

  // Blocking HTTP handoff call — keep it off the UI thread. Falls back to the plain URL
  // when not signed in, off the site's own hosts, or if the handoff call itself fails.
  fun signedIn(u: Uri): Uri {
    val token = Net.token ?: return u
    val host = u.host?.lowercase() ?: return u
    if (host !in setOf("pitchapp.example", "www.pitchapp.example", "h5.pitchapp.example")) return u
    val code = runCatching {
      val c = (URL(Net.origin("https://h5.pitchapp.example") + "/data/_handoff").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 6000; readTimeout = 8000; useCaches = false; doOutput = true
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Cookie", "mf_np_session=$token")
        // The POST carries an empty body; the session cookie alone identifies the user.
        setFixedLengthStreamingMode(0)
      }
      try {
        if (c.responseCode != 200) null
        else J.parse(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
          .get("data").get("code").str
      } finally { c.disconnect() }
    }.getOrNull() ?: return u
    // The fragment up to any '?' becomes the page, e.g. "news?tab=2" gives "news"; an empty or
    // absent fragment gives "me".
    val page = (u.fragment ?: "me").substringBefore('?').ifEmpty { "me" }
    return Uri.Builder().scheme("https").authority(host).path("/auth/handoff")
      .appendQueryParameter("code", code)
      .appendQueryParameter("lang", I18n.locale)
      .appendQueryParameter("page", page)
      .build()
  }

  internal fun dir(context: Context) = File(context.cacheDir, "promo-launch")
  private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

  // Reads only the on-disk cache, at most once a day; never touches the network.
  fun cachedLaunch(context: Context): Pair<PromoItem, File>? {
    // Day boundaries follow the device's default time zone; Locale.US only fixes the digits.
    if (Prefs.get(LAUNCH_DAY) == today()) return null
    val d = dir(context)
    val image = File(d, "image")
    val item = runCatching { PromoItem.of(J.parse(File(d, "item.json").readText())) }.getOrNull()
    if (item == null || !image.exists() || dismissed(item.id)) return null
    // The day is used up only when a promo is actually returned, so a missing cache does not use
    // up that day's showing.
    Prefs.put(LAUNCH_DAY, today())
    return item to image
  }

  // Best-effort background refresh of the cached launch promo.
  suspend fun refreshLaunch(context: Context) {
    // load already switches to Dispatchers.IO internally.
    val item = load("launch").firstOrNull()
    withContext(Dispatchers.IO) {
      val d = dir(context)
      // load also returns empty on network or parse failure, so a failed refresh clears the cache
      // too.
      if (item == null) { d.deleteRecursively(); return@withContext }
      val current = runCatching { PromoItem.of(J.parse(File(d, "item.json").readText())) }.getOrNull()
      if (current == item && File(d, "image").exists()) return@withContext  // unchanged — skip the download
      val bytes = runCatching { URL(item.imageUrl).openStream().use { it.readBytes() } }.getOrNull()
        ?: return@withContext
      d.mkdirs()
      File(d, "image.tmp").writeBytes(bytes)
      // Write-then-rename means a failed or interrupted write leaves only image.tmp, never a
      // truncated image; item.json goes last, so until it is written the next refresh sees a
      // mismatch and downloads again.
      File(d, "image.tmp").renameTo(File(d, "image"))
      File(d, "item.json").writeText(item.toJson())
    }
  }
}
