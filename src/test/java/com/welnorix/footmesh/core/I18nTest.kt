package com.welnorix.footmesh.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class I18nTest {
    /** Switches to [locale] with [json] as its saved dictionary (what I18n.refresh caches). */
    private fun use(locale: String, json: String?) {
        if (json != null) File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "i18n-$locale.json").writeText(json)
        I18n.set(locale)
    }

    private fun check(vararg cases: Pair<String, String>) = cases.forEach { (zh, want) -> assertEquals(zh, want, I18n.t(zh)) }

    /** I18n is process-wide: leave no dictionary or names behind. */
    @After
    fun reset() {
        I18n.set("zh-CN")
        I18n.setNames(J.Null)
    }

    @Test
    fun messagesThenPatterns() {
        use("en", """{"messages": {"比赛": "Match", "第1轮": "Opening round", "日程": null, "Arsenal": "X"},
            "patterns": [{"re": "第(", "to": "bad"}, {"re": "第(\\d+)轮", "to": "Round $1"}, {"re": "第(\\d+)轮", "to": "R$1"}, {"re": "日程"}]}""")
        check(
            "  比赛 " to "  Match ", // the trimmed text is looked up, the spaces are kept
            "第1轮" to "Opening round", // messages before patterns
            "第12轮" to "Round 12", // the first full match wins; bad entries are dropped
            "英超第12轮" to "英超第12轮", // patterns must match the whole text
            "日程" to "日程", // a null translation or a pattern without "to" is ignored
            "Arsenal" to "Arsenal", // no Han characters: never looked up
        )
        use("ko", null) // no saved dictionary: nothing of the previous language remains
        check("比赛" to "比赛")
        use("zh-CN", """{"messages": {"比赛": "Match"}}""")
        check("比赛" to "比赛")
    }

    @Test
    fun chineseDates() {
        use("en", null)
        check(
            "6月28日" to "Jun 28",
            "2月29日" to "Feb 29", // yearless dates may be 29 February
            "2025年6月28日 19:30" to "Jun 28, 2025 19:30",
            "2月30日" to "2月30日", // not a date: falls through
        )
        use("zh-Hant", """{"patterns": [{"re": "(\\d+)月(\\d+)日", "to": "$1/$2"}]}""")
        check("6月28日" to "6/28") // zh-Hant has no date rule, only its dictionary
    }

    @Test
    fun compositeStringsAndNameWithNumber() {
        use("en", """{"messages": {"英超": "Premier League"}, "patterns": [{"re": "第(\\d+)轮", "to": "Round $1"}]}""")
        val names = J.parse("""{"i18nPlayers": {"梅西": "Messi P", "内马尔": "Neymar"}, "i18nNames": {"en": {"梅西": "Lionel Messi", "阿森纳": "Arsenal"}}}""")
        I18n.setNames(names)
        check(
            "英超 · 第5轮" to "Premier League · Round 5",
            "阿森纳 → 未知队" to "Arsenal → 未知队",
            "未知 | 未知" to "未知 | 未知", // nothing translated: the original
            "梅西 8.5" to "Lionel Messi 8.5", // i18nNames overrides i18nPlayers
            "内马尔 -2" to "Neymar -2",
            "未知 7" to "未知 7",
        )
        use("zh-Hant", null)
        I18n.setNames(names) // zh-Hant takes no player names
        check("内马尔 -2" to "内马尔 -2")
    }
}
