package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import java.time.Instant

/**
 * Prematch safety gates and the pre-kickoff brief read off the live packet.
 */
object Prematch {
    /**
     * Both sides must parse, so two missing or unparseable values never count as equal.
     */
    private fun same(a: String?, b: String?): Boolean {
        val da = Dates.parse(a)
        return da != null && da == Dates.parse(b)
    }

    /** Effective prematch validation — the bundled packet's, or a fresher `entry.newsValidation`; null if it fails the gates. */
    fun validation(packet: J, entry: J): J? = run {
            val inlined = packet.get("prematch_validation")
            val shipped = entry.get("newsValidation")
            val validation = if (!shipped.isNull) {
                if (inlined.isNull) {
                    shipped
                } else {
                    // An absent or unparseable checked_at counts as epoch; on a tie the entry's
                    // copy wins.
                    val a = Dates.parse(shipped.get("checked_at").str) ?: Instant.EPOCH
                    val b = Dates.parse(inlined.get("checked_at").str) ?: Instant.EPOCH
                    if (a >= b) shipped else inlined
                }
            } else {
                inlined
            }
            validation
        }?.takeIf {
            // Gates run after choosing, so a newer failing validation yields null instead of
            // falling back to the older one.
            it.get("schema_version").int == 1 &&
                it.get("fixture").get("match_id").str == entry.get("id").str &&
                same(it.get("fixture").get("kickoff").str, entry.get("kickoff").str) &&
                Dates.parse(it.get("checked_at").str) != null &&
                it.get("status").str in setOf("current", "partially_withdrawn", "withdrawn")
        }

    /** The trusted pre-kickoff brief for this fixture, or null. */
    fun brief(packet: J, entry: J): J? {
        val prematchIntel = packet.get("prematch_intelligence")
        val prematchIntelFixture = prematchIntel.get("fixture")
        val val_ = validation(packet, entry)
        // Only total absence skips validation; a validation that exists but fails its gates
        // rejects the brief.
        if (packet.get("prematch_validation").isNull && entry.get("newsValidation").isNull) {
            // No validation at all: the brief only has to pass its own gates.
        } else if (val_ == null || val_.get("status").str == "withdrawn") {
            return null
        }
        val kickoff = Dates.parse(prematchIntelFixture.get("kickoff").str)
        val intelValid = prematchIntel.get("schema_version").int == 1 &&
            prematchIntelFixture.get("match_id").str == entry.get("id").str &&
            kickoff != null && kickoff == Dates.parse(entry.get("kickoff").str) &&
            !(prematchIntel.get("facts").array.isEmpty() && prematchIntel.get("lineups").array.isEmpty())
        if (!intelValid || kickoff == null) return null
        val prematchIntelSources = prematchIntel.get("sources").array
        val sources = prematchIntelSources.mapNotNull { it.get("id").str }.toSet()
        // A validation for another generation, a blocked source or a withdrawn fact rejects the whole brief.
        run {
            val validationInner = val_ ?: return@run
            val originalGeneratedAt = validationInner.get("original_generated_at").str
            // A missing original_generated_at skips the generation check.
            if (originalGeneratedAt != null && originalGeneratedAt != prematchIntel.get("generated_at").str) return null
            if (prematchIntel.get("sources").array.any { validationInner.get("blocked_source_ids").array.contains(it.get("id")) }) return null
            if (prematchIntel.get("facts").array.any { validationInner.get("withdrawn_fact_ids").array.contains(it.get("id")) }) return null
        }
        // Duplicate source ids shrink the set, which rejects the brief.
        if (sources.size != prematchIntel.get("sources").array.size) return null
        // Every source must use https and be published no later than kickoff.
        if (!prematchIntel.get("sources").array.all { s ->
                val pub = Dates.parse(s.get("published_at").str)
                (s.get("url").str?.startsWith("https://") == true) && (pub != null && pub <= kickoff)
            }
        ) return null
        // Every fact's evidence must cite a listed source and name a paragraph.
        if (!prematchIntel.get("facts").array.all { f ->
                f.get("side").str in setOf("home", "away") && f.get("category").str in setOf("press", "injury", "lineup") &&
                    !f.get("title").str.isNullOrEmpty() && !f.get("summary").str.isNullOrEmpty() &&
                    f.get("impact").str != null && f.get("evidence").array.isNotEmpty() &&
                    f.get("evidence").array.all { ev -> (ev.get("source_id").str ?: "") in sources && ev.get("paragraph_id").str != null }
            }
        ) return null
        if (!prematchIntel.get("lineups").array.all { l ->
                l.get("side").str in setOf("home", "away") && (l.get("source_id").str ?: "") in sources &&
                    l.get("status").str in setOf("reported_confirmed", "official_confirmed", "predicted") &&
                    l.get("players").array.size == 11
            }
        ) return null
        return prematchIntel
    }

    /**
     * The pre-kickoff checks for this fixture, or null unless the `match_id` and `kickoff`
     * match the entry and `checked_at` is a valid instant.
     */
    fun checks(packet: J, entry: J): J? {
        // Unlike validation and brief, no schema_version or status is checked here.
        val c = packet.get("prematch_checks")
        val scheduleValid = c.get("match_id").str == entry.get("id").str &&
            Dates.parse(c.get("checked_at").str) != null &&
            same(c.get("kickoff").str, entry.get("kickoff").str)
        return c.takeIf { scheduleValid }
    }

    /** Date-only → `YYYY-MM-DD · 时刻未提供`; anything else goes through [Dates.dateTime]. */
    fun time(v: String?): String {
        if (v == null) return ""
        // Only a bare date with no time part gets the placeholder suffix.
        val dateOnly = Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(v)
        return if (dateOnly) "$v · ${L("时刻未提供")}" else Dates.dateTime(v)
    }
}
