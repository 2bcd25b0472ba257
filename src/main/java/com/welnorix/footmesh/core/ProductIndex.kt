/*
 * Reshapes a product index held as a J tree for one reader. localize rewrites the resources of
 * each match, archive and catalog entry for the reader's locale and Pro status, and filters
 * reviews for basic readers. It then hands the result to readerDays, which regroups catalogs by
 * the reader's local day or only picks currentDate. expand rebuilds matches from matchRefs
 * pointers into catalog entries and fills player asset paths from ids. allMatches flattens
 * catalogs, matches and archives into one list with no repeated id.
 */
package com.welnorix.footmesh.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

internal object ProductIndex {
    /**
     * Resource roles, taken as the part of a key before ':', that are stripped for basic readers
     * before view and report are put back from their Basic variants.
     */
    private val pro = setOf("report", "footmesh", "evidence", "bindings",
        "view", "analysisRun", "marketRun", "footballCorrection", "footballReviewMaterials")
    /**
     * Roles that Pro readers outside zh-CN get from their locale-specific key.
     */
    private val localized = listOf("view", "report", "bindings", "evidence", "footmesh")

    /**
     * Gives the ISO local day of a timestamp in zone id, or null when Dates.parse cannot read it.
     */
    private fun dayOf(id: ZoneId, s: String?): String? =
        Dates.parse(s)?.atZone(id)?.toLocalDate()?.toString()

    /** readerDays(): at a UTC+8 zone the catalog days are kept and only currentDate
     *  snaps to "today"; in any other zone entries are regrouped by their local
     *  kickoff day, each day carrying its source days' news and headlines, and
     *  currentDate snaps to "today" as well. */
    fun readerDays(index: J): J {
        val id = Dates.zone
        val catalogs = index.get("catalogs").obj
        if (catalogs.isEmpty()) return index
        // Only the current offset is checked, so a zone whose offset shifts during the year is
        // judged by today's offset.
        val chinaAhead = id.rules.getOffset(Instant.now()).totalSeconds == 8 * 3600
        if (!chinaAhead) {
            // Regroup by the reader's local kickoff day. Each event id is kept once
            // (first catalog day wins); an entry without a parsable kickoff stays on
            // its catalog day.
            val books = mutableMapOf<String, MutableList<J>>()
            val hosts = mutableMapOf<String, MutableMap<String, Int>>()
            val seen = mutableSetOf<String>()
            for (source in catalogs.keys.sorted()) {
                val entries = catalogs[source]!!.get("entries").array
                for (entry in entries) {
                    val ident = entry.get("id").str.orEmpty()
                    // An entry with no id is dropped entirely, not kept on its catalog day.
                    if (ident.isEmpty() || !seen.add(ident)) continue
                    val day = dayOf(id, entry.get("kickoff").str) ?: source
                    books.getOrPut(day) { mutableListOf() }.add(entry)
                    val ctr = hosts.getOrPut(day) { mutableMapOf() }
                    // Counts how many of this day's entries came from each catalog day; the
                    // largest count chooses the host below.
                    ctr[source] = (ctr[source] ?: 0) + 1
                }
            }
            if (books.isEmpty()) return index
            val next = books.mapValues { (day, kept) ->
                val tally = hosts[day] ?: emptyMap<String, Int>()
                val sourceDays = tally.keys.sorted()
                // Ties go to the earliest source day because maxByOrNull keeps the first maximum,
                // e.g. tallies {A: 2, B: 2} pick A.
                val host = sourceDays.maxByOrNull { tally[it] ?: 0 } ?: day
                // Only the host catalog supplies capturedAt and news; the other source days
                // contribute only through newsSources and headlines.
                val body = catalogs[host] ?: J.Null
                // Entries whose kickoff cannot be parsed sort last.
                val shelved = kept.sortedBy { Dates.parse(it.get("kickoff").str)?.toEpochMilli() ?: Long.MAX_VALUE }
                val bundle = mutableMapOf<String, J>(
                    "date" to J.S(day),
                    "entries" to J.A(shelved),
                    "sourceDays" to J.A(sourceDays.map { J.S(it) }),
                )
                if (!body.get("capturedAt").isNull) bundle["capturedAt"] = body.get("capturedAt")
                if (!body.get("news").isNull) bundle["news"] = body.get("news")
                val news = sourceDays.mapNotNull { catalogs[it]?.get("news") }.filter { !it.isNull }
                bundle["newsSources"] = J.A(news)
                // Headlines are kept only when their match id belongs to this day's entries, so a
                // headline moves with its match to the new day.
                if (sourceDays.any { !(catalogs[it]?.get("headlines") ?: J.Null).isNull }) {
                    val ids = shelved.mapNotNull { it.get("id").str }.toSet()
                    bundle["headlines"] = J.A(
                        sourceDays.flatMap { catalogs[it]?.get("headlines")?.array ?: emptyList() }
                            .filter { ids.contains(it.get("match").get("id").str ?: "") },
                    )
                }
                J.O(bundle)
            }
            val newDays = next.keys.sorted()
            val today = LocalDate.now(id).toString()
            val out = index.obj.toMutableMap()
            out["catalogs"] = J.O(next)
            // No catalog today: pick the next later day, else the last one.
            out["currentDate"] = J.S(if (newDays.contains(today)) today else (newDays.firstOrNull { it > today } ?: newDays.last()))
            // This flag is set only on the regrouping path, never on the UTC+8 path.
            out["readerDays"] = J.B(true)
            return J.O(out)
        }
        // Only days that have entries are candidates, while the catalogs themselves stay
        // unchanged.
        val days = catalogs.filter { it.value.get("entries").array.isNotEmpty() }.keys.sorted()
        if (days.isEmpty()) return index
        val today = LocalDate.now(id).toString()
        val out = index.obj.toMutableMap()
        // No catalog today: pick the next later day, else the last one.
        out["currentDate"] = J.S(if (days.contains(today)) today else (days.firstOrNull { it > today } ?: days.last()))
        return J.O(out)
    }

    /**
     * When matches is absent, it is rebuilt from matchRefs, each a [catalog day, entry index]
     * pair, and malformed or dangling refs are skipped. playerIds are then merged into players,
     * each id without a path gets /players/player-<id>.png, and playerIds is dropped.
     */
    fun expand(index: J): J {
        val refs = index.get("matchRefs").array
        var i = index
        if (index.get("matches").isNull && refs.isNotEmpty()) {
            val catalogs = index.get("catalogs")
            val matches = refs.mapNotNull { tuple ->
                val d = tuple.get(0).str ?: return@mapNotNull null
                val idx = tuple.get(1).int ?: return@mapNotNull null
                catalogs.get(d).get("entries").get(idx).takeIf { !it.isNull }
            }
            i = i.with("matches", J.A(matches))
        }
        val pids = i.get("assetMaps").get("playerIds").array
        if (pids.isNotEmpty()) {
            val am = linkedMapOf<String, J>()
            // Existing player paths are copied first, so they win over the generated default.
            i.get("assetMaps").get("players").obj.forEach { (k, v) -> am[k] = v }
            for (p in pids) {
                val id = p.str ?: continue
                if (am[id] == null) am[id] = J.S("/players/player-$id.png")
            }
            val asset = i.get("assetMaps").obj.toMutableMap()
            asset["players"] = J.O(am)
            asset.remove("playerIds")
            i = i.with("assetMaps", J.O(asset))
        }
        return i
    }

    /**
     * For zh-CN, base:zh-CN replaces base when it has a url. Basic readers lose every Pro role key
     * and get view and report from the first present key among the Basic locale key, the Basic en
     * key (not for zh-CN or zh-Hant) and the plain Basic key. proLocked is true when
     * readableProRoles is non-empty.
     */
    private fun localizeFix(locale: String, isPro: Boolean, value: J): J {
        val resources = value.get("resources").obj.toMutableMap()
        // An entry without resources is returned as is, so it also gets no proLocked flag.
        if (resources.isEmpty()) return value
        if (locale == "zh-CN") resources["base:zh-CN"]?.takeIf { it.get("url").str != null }?.let { resources["base"] = it }
        var fixed = value
        if (!isPro) {
            val view = resources["viewBasic:$locale"]
                ?: (if (locale == "zh-CN" || locale == "zh-Hant") null else resources["viewBasic:en"])
                ?: resources["viewBasic"]
            val locked = value.get("contentAvailability").get("readableProRoles").array.isNotEmpty()
            val report = resources["reportBasic:$locale"]
                ?: (if (locale == "zh-CN" || locale == "zh-Hant") null else resources["reportBasic:en"])
                ?: resources["reportBasic"]
            // Removes both plain and locale-suffixed Pro roles, e.g. view and view:en.
            for (k in resources.keys.filter { pro.contains(it.substringBefore(":")) }) resources.remove(k)
            // These are put back after removal because view and report are themselves in pro.
            if (view?.get("url")?.str != null) resources["view"] = view!!
            if (report?.get("url")?.str != null) resources["report"] = report!!
            fixed = value.with("proLocked", J.B(locked))
        } else if (locale != "zh-CN") {
            // Each localized role takes its locale's resource, falling back to
            // English except for zh-Hant.
            for (role in localized) {
                val entry = resources["$role:$locale"]
                    ?: if (locale == "zh-Hant") null else resources["$role:en"]
                if (entry?.get("url")?.str != null) resources[role] = entry!!
            }
        }
        return fixed.with("resources", J.O(resources))
    }

    /**
     * Localizes matches, archives and every catalog entry in catalog order, and filters reviews
     * for basic readers only. It finishes with readerDays, so grouping and currentDate follow the
     * reader's zone.
     */
    fun localize(index: J, isPro: Boolean, locale: String): J {
        val i = index.obj.toMutableMap()

        val m = index.get("matches").array.map { localizeFix(locale, isPro, it) }
        i["matches"] = J.A(m)
        val a = index.get("archives").array.map { localizeFix(locale, isPro, it) }
        i["archives"] = J.A(a)
        val catalogs = index.get("catalogs").obj
        val newCatalogs = linkedMapOf<String, J>()
        for ((date, catalog) in catalogs) {
            val entries = catalog.get("entries").array.map { localizeFix(locale, isPro, it) }
            newCatalogs[date] = catalog.with("entries", J.A(entries))
        }
        i["catalogs"] = J.O(newCatalogs)

        if (!isPro) {
            val kept = index.get("reviews").array.filter { review ->
                // Basic readers get no Pro reviews: marked by `tier` or by a
                // `-pro-` resource URL.
                val url = review.get("resource").get("url").str ?: ""
                val isProReview = review.get("tier").str == "pro" || url.contains("-pro-")
                !isProReview
            }
            i["reviews"] = J.A(kept)
        }
        val localized = J.O(i)
        return readerDays(localized)
    }

    /**
     * Catalog entries are scanned first, so a repeated id keeps its catalog version over matches
     * or archives; entries without an id are left out.
     */
    fun allMatches(index: J): List<J> {
        val seen = mutableSetOf<String>()
        val out = mutableListOf<J>()
        val flattenedCatalogs = index.get("catalogs").obj.values.flatMap { it.get("entries").array }
        for (m in flattenedCatalogs + index.get("matches").array + index.get("archives").array) {
            val id = m.get("id").str ?: ""
            if (id.isNotEmpty() && seen.add(id)) out += m
        }
        return out
    }
}
