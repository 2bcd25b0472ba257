/*
 * Robolectric tests for rules that read saved settings: Dates (zone and language), Names (language
 * and index) and Library (saved favourites). AppModel's index is set by reflection through its
 * private setter, and @After clears it and puts the language back to zh-CN, because both are
 * process-wide.
 */
package com.welnorix.footmesh.core

import java.time.Instant
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules that read saved settings: Dates (zone, language), Names (language), Library. */
@RunWith(RobolectricTestRunner::class)
class PrefsRulesTest {
    // AppModel.load fills the index from the servers; its private setter stands in here.
    private val setIndex = AppModel::class.java.getDeclaredMethod("setIndex", J::class.java).apply { isAccessible = true }

    @After
    fun reset() {
        // Clearing the index stops the names table of one test from leaking into the next.
        setIndex.invoke(AppModel, J.Null)
        I18n.set("zh-CN")
    }

    @Test
    fun datesParseZoneAndReaderDay() {
        // All three strings give the same instant: 18:00 at +08:00 is 10:00Z, and a space may
        // stand in for the T.
        for (s in listOf("2025-06-28T18:00:00+08:00", "2025-06-28T10:00:00Z", "2025-06-28 10:00:00Z"))
            assertEquals(s, Instant.parse("2025-06-28T10:00:00Z"), Dates.parse(s))
        // A time without an offset is rejected, as are text and null.
        for (s in listOf("2025-06-28T10:00:00", "soon", null)) assertNull(Dates.parse(s))

        Dates.setZone("Asia/Tokyo")
        assertEquals(ZoneId.of("Asia/Tokyo"), Dates.zone)
        // In Tokyo (+9), 16:00Z is 01:00 on the 29th, so the kickoff wins over identity.date.
        assertEquals("2025-06-29", Dates.readerDay(J.parse("""{"kickoff": "2025-06-28T16:00:00Z", "identity": {"date": "2025-06-28"}}""")))
        // An unparseable kickoff falls back to identity.date.
        assertEquals("2025-06-28", Dates.readerDay(J.parse("""{"kickoff": "tbd", "identity": {"date": "2025-06-28"}}""")))
        assertEquals("", Dates.readerDay(J.Null))
        Dates.setZone("Mars/Olympus") // unknown: the device's zone
        assertEquals(ZoneId.systemDefault(), Dates.zone)
        // An empty zone clears the saved zone and falls back to the device's zone.
        Dates.setZone("")
        assertEquals(listOf("", ZoneId.systemDefault()), listOf(Dates.savedZone, Dates.zone))
    }

    @Test
    fun datesLabelsInTheActiveZoneAndLanguage() {
        // The same 10:00Z reads 18:00 in Shanghai, 15:30 in Kolkata (+5:30) and 06:00 in Caracas
        // (-4), and zoned swaps the 北京时间 prefix for the active zone's label.
        val labels = listOf("Asia/Shanghai", "Asia/Kolkata", "America/Caracas").map {
            Dates.setZone(it)
            listOf(Dates.zoneLabel, Dates.zoned("北京时间 19:30"), Dates.time("2025-06-28T10:00:00Z"))
        }
        assertEquals(
            listOf(
                listOf("北京时间", "北京时间 19:30", "18:00"),
                listOf("GMT+5:30", "GMT+5:30 19:30", "15:30"),
                listOf("GMT-4", "GMT-4 19:30", "06:00"),
            ),
            labels,
        )
        assertEquals("--:--", Dates.time(null))
        // The day label's format follows I18n's current language.
        val days = listOf("en", "zh-CN", "ja").map { I18n.set(it); Dates.dayLabel("2025-06-28") }
        assertEquals(listOf("Sat, 28 Jun", "6月28日 周六", "6月28日 土"), days)
        // Text that is not a date is returned unchanged.
        assertEquals("later", Dates.dayLabel("later"))
    }

    @Test
    fun namesFromTheirFieldsLocalized() {
        // en's i18nNames hold an id and a name under teams and under competitions, plus top-level
        // entries; zh-CN's table is empty.
        setIndex.invoke(AppModel, J.parse("""{"labels": {"英超": "英格兰超级联赛"}, "i18nNames": {"zh-CN": {},
            "en": {"teams": {"42": "Arsenal FC", "阿森纳": "Arsenal"}, "7": "Lions", "切尔西": "Chelsea", "competitions": {"39": "EPL"}}}}"""))
        I18n.set("en")
        fun team(json: String, side: String = "home") = Names.team(J.parse(json), side)
        assertEquals(
            listOf("Arsenal FC", "Lions", "Arsenal", "Chelsea", "A", ""),
            listOf(
                team("""{"home": "阿森纳", "home_team_id": 42}"""), // id under teams first
                team("""{"home": "x", "home_team_id": "7"}"""), // then id at top level
                team("""{"home_name": "阿森纳", "home_team_id": "8"}"""), // then the name under teams
                team("""{"match": {"away": "切尔西"}}""", "away"), // then the name at top level
                team("""{"home": "A", "home_name": "B"}"""), // unknown: the first field
                team("{}"),
            ),
        )
        // A competition_id under competitions wins; otherwise league is used, then competition.
        fun competition(json: String) = Names.competition(J.parse(json))
        assertEquals(listOf("EPL", "英超", "C"), listOf(
            competition("""{"competition_label": "L", "league": "英超", "competition_id": 39}"""),
            competition("""{"league": "英超", "competition": "C"}"""),
            competition("""{"competition": "C"}"""),
        ))
        I18n.set("zh-CN") // the labels table serves zh-CN only
        assertEquals("英格兰超级联赛", competition("""{"league": "英超"}"""))
    }

    @Test
    fun libraryToggleKeepsFavouritesNewestFirstAndPersists() {
        // Toggling an id twice removes it, so b is gone and the rest keep newest-first order: c,
        // then a.
        for (id in listOf("a", "b", "c", "b")) Library.toggle(id)
        assertEquals(listOf("c", "a"), Library.favorites.toList())
        // Adding b again puts it at the front.
        Library.toggle("b")
        assertEquals(listOf("b", "c", "a"), Library.favorites.toList())
        // The list is saved under fm-favorites in the same order.
        assertEquals(listOf("b", "c", "a"), Prefs.list("fm-favorites"))
        Prefs.put("fm-favorites", "not json") // an unreadable list starts empty
        // init() reads the saved list again, and the unreadable value gives an empty set.
        Library.init()
        assertTrue(Library.favorites.isEmpty())
    }
}
