/*
 * Translates Chinese UI strings into the selected locale. The locale and a revision counter are
 * Compose state: set, setNames and refresh bump revision, and t reads it, so composables calling t
 * redraw when translations arrive. Messages and regex patterns come from a per-locale JSON
 * resource that is cached in cacheDir and reloaded from there, while team and player names come
 * separately from setNames. init must run before anything that touches the cache file, because app
 * is lateinit. lookup tries, in order, exact messages, names, Chinese dates, patterns, "name
 * number" strings and separator-split compounds.
 */
package com.welnorix.footmesh.core

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * 多语言引擎：UI 文案以中文为键，经 t(zh) 翻译。
 * 资源形如 { messages: { 中文串 → 译文 }, patterns: [{re, to}] }，缓存在 cacheDir。
 * 找不到译文一律返回原中文串。
 */
object I18n {
    val locales: List<String> = listOf(
        "en", "zh-CN", "zh-Hant", "ja", "ko", "hi", "es", "pt-BR", "pt-PT",
        "fr", "de", "it", "id", "th", "vi", "ar"
    )

    /** 各语言本言自称 */
    val names: Map<String, String> = mapOf(
        "en" to "English",
        "zh-CN" to "简体中文",
        "zh-Hant" to "繁體中文",
        "ja" to "日本語",
        "ko" to "한국어",
        "hi" to "हिन्दी",
        "es" to "Español",
        "pt-BR" to "Português (Brasil)",
        "pt-PT" to "Português (Portugal)",
        "fr" to "Français",
        "de" to "Deutsch",
        "it" to "Italiano",
        "id" to "Bahasa Indonesia",
        "th" to "ไทย",
        "vi" to "Tiếng Việt",
        "ar" to "العربية"
    )

    var locale: String by mutableStateOf("en")
        private set

    /** 译文就绪计数：变化即通知 Compose 重新组合 */
    var revision: Int by mutableIntStateOf(0)
        private set

    private lateinit var app: Context
    private var messages: Map<String, String> = emptyMap()
    private var nameTable: Map<String, String> = emptyMap()
    private var patterns: List<Pair<Regex, String>> = emptyList()
    private val CJK = Regex("[\\u4e00-\\u9fff]")
    private val cnDate = Regex("^(?:(\\d{4})年)?(\\d{1,2})月(\\d{1,2})日(?:\\s*(\\d{1,2}:\\d{2}))?$")
    private val nameNumber = Regex("^(.*[\\u4e00-\\u9fff].*?) ([+-]?\\d+(?:\\.\\d+)?)$")
    private val separators = Regex("(\\s→\\s|\\s·\\s|\\s\\|\\s|｜|\\s/\\s|：|:)")

    val isRtl: Boolean get() = locale == "ar"

    fun init(context: Context) {
        app = context.applicationContext
        // A stored locale is used only if it is still in locales; otherwise the device locale is
        // mapped.
        locale = Prefs.get("fm-locale")?.takeIf { it in locales } ?: systemLocale()
        loadCached()
    }

    /** 首次使用跟随系统语言；未覆盖则英语 */
    fun systemLocale(): String {
        val deviceLocale = Locale.getDefault()
        val full = deviceLocale.toLanguageTag().lowercase()
        if (full.startsWith("zh")) {
            // For example "zh-TW" and "zh-Hant-HK" give zh-Hant, and "zh-Hans-CN" gives zh-CN.
            return if (full.contains("hant") || full.contains("-tw") || full.contains("-hk") || full.contains("-mo"))
                "zh-Hant" else "zh-CN"
        }
        if (full.startsWith("pt")) return if (full.contains("br")) "pt-BR" else "pt-PT"
        if (full.startsWith("in")) return "id"
        // Only the bare language is compared, so "es-MX" gives "es", and any unlisted language
        // gives "en".
        return locales.firstOrNull { it == deviceLocale.language } ?: "en"
    }

    fun set(next: String) {
        if (next !in locales) return
        Prefs.put("fm-locale", next)
        locale = next
        // Old messages and patterns are cleared before the cache loads, so a missing cache leaves
        // no text from the previous locale. nameTable is not cleared here and stays until setNames
        // runs again.
        messages = emptyMap()
        patterns = emptyList()
        loadCached()
        revision += 1
    }

    /** 简体中文原样返回，其余语言查译文，找不到则返回原串 */
    fun t(zh: String): String {
        revision  // 读取 revision：译文就绪后，每个调用处随之重组
        if (locale == "zh-CN") return zh
        val trimmed = zh.trim()
        if (!CJK.containsMatchIn(trimmed)) return zh
        val translated = lookup(trimmed) ?: return zh
        // Only the trimmed core is replaced, so surrounding whitespace in the source string
        // survives.
        return zh.replace(trimmed, translated)
    }

    private fun lookup(key: String, depth: Int = 0): String? {
        messages[key]?.let { return it }
        nameTable[key]?.let { return it }
        // 中文日期（zh-Hant 除外）；解析失败时继续走 patterns
        if (locale != "zh-Hant") {
            // With no year, the code uses 2000 (a leap year, so 2月29日 parses) and a "MMM d"
            // pattern; with a year it uses the locale's medium date. Any time is appended
            // unchanged. Impossible dates such as 2月30日 throw and fall through to patterns.
            val m = cnDate.matchEntire(key)
            if (m != null) {
                val yearText = m.groupValues[1].takeIf { it.isNotEmpty() }
                try {
                    val d = LocalDate.of(yearText?.toInt() ?: 2000, m.groupValues[2].toInt(), m.groupValues[3].toInt())
                    val fmt = if (yearText == null) DateTimeFormatter.ofPattern("MMM d", Locale.forLanguageTag(locale))
                        else DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.forLanguageTag(locale))
                    val label = fmt.format(d)
                    val time = m.groupValues[4]
                    return if (time.isEmpty()) label else "$label $time"
                } catch (_: Throwable) {}
            }
        }
        for ((re, to) in patterns) {
            val mm = re.matchEntire(key) ?: continue
            var s = to
            for (g in mm.groupValues.indices.reversed()) s = s.replace("\$$g", mm.groupValues[g])
            return s
        }
        // Nested calls use depth 1, so recursion is at most one level and inner segments are never
        // split again.
        if (depth > 0) return null
        // 带统计值的球队/人名：「名称 数字」只译名称，数字原样保留
        nameNumber.matchEntire(key)?.let { m ->
            lookup(m.groupValues[1], 1)?.let { return "$it ${m.groupValues[2]}" }
        }
        // 结构复合串：按 「A · B」「A → B」等切段，逐段翻译其中的中文片段
        val parts = mutableListOf<String>()
        var changed = false
        var last = 0
        // parts alternates text and separator. "A · B" gives ["A", " · ", "B"], so text always
        // sits at even indices, and fewer than three parts means there was no separator.
        for (m in separators.findAll(key)) {
            parts.add(key.substring(last, m.range.first))
            parts.add(m.value)
            last = m.range.last + 1
        }
        parts.add(key.substring(last))
        if (parts.size < 3) return null
        val translated = parts.mapIndexed { i, s ->
            val trimmed = s.trim()
            if (i % 2 == 0 && CJK.containsMatchIn(trimmed)) {
                lookup(trimmed, 1)?.let { changed = true; s.replace(trimmed, it) } ?: s
            } else s
        }
        // Returns null when no segment translated, so t keeps the original string.
        return if (changed) translated.joinToString("") else null
    }

    /** 由名称索引注入球队/球员译名 */
    fun setNames(index: J) {
        val table = mutableMapOf<String, String>()
        if (locale != "zh-Hant") {
            for ((zh, translation) in index.get("i18nPlayers").obj) {
                translation.str?.let { table[zh] = it }
            }
        }
        // Locale-specific names are added after the player table, so they override player entries
        // with the same key; zh-Hant takes names only from i18nNames.
        for ((zh, tr) in index.get("i18nNames").get(locale).obj) {
            tr.str?.let { table[zh] = it }
        }
        nameTable = table
        revision += 1
    }

    private fun cacheFile(): File = File(app.cacheDir, "i18n-$locale.json")

    private fun loadCached() {
        if (locale == "zh-CN") return
        // A missing or unreadable cache is ignored, leaving messages and patterns empty.
        try { apply(cacheFile().readText()) } catch (_: Throwable) {}
    }

    /** 拉最新资源，失败时保持上次缓存 */
    fun refresh() {
        // zh-CN needs no resource; bumping revision still triggers recomposition.
        if (locale == "zh-CN") { revision += 1; return }
        val lang = locale
        // A failed download returns before any change, so the last cached translations stay in
        // use.
        val json = try { Net.getText("/i18n/$lang.json") } catch (_: Throwable) { null } ?: return
        // A pick of another language while this one downloaded leaves it to that language's refresh.
        if (lang != locale) return
        // A failed cache write is ignored, but the downloaded JSON is still applied.
        try { cacheFile().writeText(json) } catch (_: Throwable) {}
        apply(json)
        revision += 1
    }

    private fun apply(text: String) {
        // Unparseable text leaves the previous messages and patterns in place.
        val j = try { J.parse(text) } catch (_: Throwable) { null } ?: return
        messages = j.get("messages").obj.mapNotNull { (k, v) -> v.str?.let { k to it } }.toMap()
        patterns = j.get("patterns").array.mapNotNull { p ->
            val re = p.get("re").str ?: return@mapNotNull null
            val to = p.get("to").str ?: return@mapNotNull null
            // An invalid regex drops only that entry, not the whole pattern list.
            try { Regex(re) to to } catch (_: Throwable) { null }
        }
    }
}
