/*
 * Checks three ProductIndex steps on index documents built from inline JSON. expand turns
 * matchRefs into a matches list and player ids into asset paths. localize strips or keeps resource
 * roles and reviews for basic and Pro readers and picks each role's locale. readerDays regroups
 * catalog days by local kickoff date outside UTC+8 and chooses currentDate. Each zone-dependent
 * test calls Dates.setZone first, so none relies on a zone left by another, and the readerDays
 * tests take today from the zone they set.
 */
package com.welnorix.footmesh.core

import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductIndexTest {
    /**
     * Reduces a list to its "id" strings in order, so order changes show up in the assertions.
     */
    private fun ids(list: J) = list.array.map { it["id"].str }

    @Test
    fun expandBuildsMatchesFromRefsAndFoldsPlayerIds() {
        // Of the six refs only ["2025-06-28", 1] and ["2025-06-28", 0] point at an existing entry,
        // giving b then a. Index 9 is past the two entries, 2025-06-29 has no catalog, and the
        // null day and the one-element ref are malformed.
        val index = J.parse("""{"catalogs": {"2025-06-28": {"entries": [{"id": "a"}, {"id": "b"}]}},
            "matchRefs": [["2025-06-28", 1], ["2025-06-28", 9], ["2025-06-29", 0], [null, 0], ["2025-06-28"], ["2025-06-28", 0]],
            "assetMaps": {"players": {"9001": "/x/9001.png"}, "playerIds": ["9001", 9002]}}""")
        val expanded = ProductIndex.expand(index)
        assertEquals(listOf("b", "a"), ids(expanded["matches"])) // bad refs dropped, order kept
        // 9001 keeps the path already in players. 9002, listed as a number, gets the default
        // /players/player-9002.png path.
        assertEquals(mapOf("9001" to "/x/9001.png", "9002" to "/players/player-9002.png"),
            expanded["assetMaps"]["players"].obj.mapValues { it.value.str })
        assertSame(J.Null, expanded["assetMaps"]["playerIds"])
        val given = index.with("matches", J.parse("""[{"id": "m"}]""")) // never rebuilt
        assertEquals(listOf("m"), ids(ProductIndex.expand(given)["matches"]))
    }

    @Test
    fun localizePicksRolesForBasicAndProReaders() {
        Dates.setZone("Asia/Shanghai") // keeps the catalog days as they are
        val basicRoles = listOf("base", "base:zh-CN", "viewBasic", "viewBasic:en", "viewBasic:ja", "reportBasic", "statistics")
        val roles = basicRoles + listOf("view", "view:en", "view:ja", "report", "report:en", "evidence:ja", "marketRun")
        // Each resource's url is its role's name.
        val entry = """{"contentAvailability": {"readableProRoles": ["chief"]},
            "resources": {${roles.joinToString { "\"$it\": {\"url\": \"$it\"}" }}}}"""
        val index = J.parse("""{"matches": [$entry], "archives": [$entry], "catalogs": {"2025-06-28": {"entries": [$entry]}},
            "reviews": [{"id": "r1", "tier": "pro"}, {"id": "r2", "resource": {"url": "/x-pro-1.json"}}, {"id": "r3"}]}""")
        fun urls(e: J) = e["resources"].obj.mapValues { it.value["url"].str }

        // With locale ja the basic reader's view becomes viewBasic:ja, which exists. Report
        // becomes reportBasic, as neither reportBasic:ja nor reportBasic:en is given.
        val basic = ProductIndex.localize(index, false, "ja")
        for (e in listOf(basic["matches"][0], basic["archives"][0], basic["catalogs"]["2025-06-28"]["entries"][0])) {
            // Every Pro role goes, plain or suffixed; view and report are the basic picks.
            assertEquals(basicRoles.associateWith { it } + mapOf("view" to "viewBasic:ja", "report" to "reportBasic"), urls(e))
            assertTrue(e["proLocked"].truthy)
        }
        // r1 goes for its pro tier, and r2 is expected to go too although it has no tier; only its
        // url names a -pro- file.
        assertEquals(listOf("r3"), ids(basic["reviews"]))
        val pro = ProductIndex.localize(index, true, "ja")
        // Pro keeps every role; each localized role takes its locale's resource, else English.
        assertEquals(roles.associateWith { it } + mapOf("view" to "view:ja", "report" to "report:en", "evidence" to "evidence:ja"),
            urls(pro["matches"][0]))
        assertEquals(listOf("r1", "r2", "r3"), ids(pro["reviews"]))

        fun pick(pro: Boolean, locale: String) =
            urls(ProductIndex.localize(index, pro, locale)["matches"][0]).let { listOf(it["base"], it["view"], it["report"]) }
        // fr has no resource of its own, so view falls back to viewBasic:en. base has only a zh-CN
        // variant and stays plain.
        assertEquals(listOf("base", "viewBasic:en", "reportBasic"), pick(false, "fr"))
        // zh-Hant gets the plain viewBasic rather than the English one, and the plain base rather
        // than base:zh-CN.
        assertEquals(listOf("base", "viewBasic", "reportBasic"), pick(false, "zh-Hant"))
        assertEquals(listOf("base:zh-CN", "viewBasic", "reportBasic"), pick(false, "zh-CN"))
        assertEquals(listOf("base", "view", "report"), pick(true, "zh-Hant"))
        assertEquals(listOf("base:zh-CN", "view", "report"), pick(true, "zh-CN"))
    }

    @Test
    fun readerDaysRegroupsByLocalKickoffOutsideUtc8() {
        Dates.setZone("America/New_York") // UTC-4 or -5: a kickoff before 04:00Z falls on the previous day
        val t = LocalDate.now(ZoneId.of("America/New_York"))
        val (d0, d1) = listOf(t, t.plusDays(1)).map { it.toString() }
        fun e(id: String, utc: String) = """{"id": "$id", "kickoff": "${d1}T$utc:00Z"}"""
        fun h(vararg ids: String) = ids.joinToString { """{"match": {"id": "$it"}}""" }
        // a appears twice. Its d0 copy (01:00Z on d1) falls locally on d0 and its d1 copy (05:00Z)
        // on d1, and only d0 keeps it. The entry with an empty id is expected on neither day.
        val index = J.parse("""{"catalogs": {
            "$d1": {"capturedAt": "c1", "news": "n1", "headlines": [${h("d", "b")}],
                "entries": [${e("a", "05:00")}, ${e("c", "03:00")}, ${e("b", "02:00")}, ${e("d", "16:00")}, ${e("e", "03:30")}, ${e("", "01:00")}]},
            "$d0": {"capturedAt": "c0", "news": "n0", "headlines": [${h("a", "zz")}, {"title": "no match"}],
                "entries": [{"id": "n"}, ${e("a", "01:00")}]}}}""")
        val out = ProductIndex.readerDays(index)
        fun strs(j: J) = j.array.map { it.str ?: it["match"]["id"].str }
        assertEquals(listOf(d0, d1, "true"), listOf(out["currentDate"].str, out["catalogs"].obj.keys.max(), out["readerDays"].str))
        // Day t: a (its first catalog day wins), n (no kickoff: its catalog day, sorted last), and b, c, e
        // from the next catalog day, which supplied most entries and so hosts capturedAt and news.
        val today = out["catalogs"][d0]
        assertEquals(listOf("a", "b", "c", "e", "n"), ids(today["entries"]))
        assertEquals(listOf("c1", "n1"), listOf(today["capturedAt"].str, today["news"].str))
        // Headlines follow their match: d0's a and d1's b go to d0. zz, which names no entry, and
        // the headline without a match are not kept.
        assertEquals(listOf(listOf(d0, d1), listOf("n0", "n1"), listOf("a", "b")),
            listOf(strs(today["sourceDays"]), strs(today["newsSources"]), strs(today["headlines"])))
        val next = out["catalogs"][d1]
        assertEquals(listOf(listOf("d"), listOf(d1), listOf("d")), listOf(ids(next["entries"]), strs(next["sourceDays"]), strs(next["headlines"])))
    }

    @Test
    fun readerDaysKeepsCatalogDaysAtUtc8AndPicksCurrentDate() {
        Dates.setZone("Asia/Shanghai")
        val t = LocalDate.now(ZoneId.of("Asia/Shanghai"))
        // Each offset from today becomes a catalog day. A true flag gives it one entry with a
        // fixed 2020 kickoff, and a false flag gives it no entries.
        fun index(vararg days: Pair<Long, Boolean>) = J.O(mapOf("catalogs" to J.O(days.associate { (offset, full) ->
            t.plusDays(offset).toString() to J.parse("""{"entries": [${if (full) """{"kickoff": "2020-01-01T00:00:00Z"}""" else ""}]}""")
        })))
        fun current(i: J) = ProductIndex.readerDays(i)["currentDate"].str

        // Today without entries is skipped: the next later day with entries, else the last one.
        val i = index(-2L to true, 0L to false, 1L to true, 3L to true)
        val out = ProductIndex.readerDays(i)
        assertEquals(t.plusDays(1).toString(), out["currentDate"].str)
        // Under UTC+8 the catalogs come back as the same object, though the 2020 kickoff lies on
        // none of those days, and no readerDays flag is set.
        assertSame(i["catalogs"], out["catalogs"])
        assertSame(J.Null, out["readerDays"])
        assertEquals(t.toString(), current(index(-1L to true, 0L to true, 1L to true)))
        // With no day from today on, the last day, t-1, is chosen.
        assertEquals(t.minusDays(1).toString(), current(index(-3L to true, -1L to true)))
    }
}
