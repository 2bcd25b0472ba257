/*
 * Decides whether the prematch intelligence in a match packet may be shown, then renders it.
 * `validation` chooses between the packet's inlined validation and one shipped on the entry, then
 * checks its schema, fixture id, kickoff and status. `brief` uses that result to drop withdrawn or
 * mismatched intelligence before it checks sources, facts and lineups field by field. `checks`
 * applies only the schedule checks to a separate block. `PrematchView` renders a brief with tabs
 * and expandable sections whose state lives in remembered Compose state, and `openLink` launches
 * only https links.
 */
package com.welnorix.footmesh.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.core.Names
import java.time.Instant

/**
 * Prematch safety gates and the pre-kickoff brief read off the live packet.
 */
object Prematch {
    /**
     * Two values match only if the first one parses, so two missing or unparseable kickoffs never
     * count as the same.
     */
    private fun same(a: String?, b: String?): Boolean {
        val da = Dates.parse(a)
        return da != null && da == Dates.parse(b)
    }

    /** Effective prematch validation — the bundled packet's, or a fresher `entry.newsValidation`; null if it fails the gates. */
    fun validation(packet: J, entry: J): J? = run {
            val inlined = packet.get("prematch_validation")
            val shipped = entry.get("newsValidation")
            if (!shipped.isNull) {
                if (inlined.isNull) {
                    shipped
                } else {
                    // A missing or unparseable `checked_at` falls back to EPOCH, so any dated copy
                    // beats an undated one. On a tie (a >= b) the entry's copy wins. Example:
                    // shipped undated and inlined dated gives EPOCH < b, so inlined is chosen.
                    val a = Dates.parse(shipped.get("checked_at").str) ?: Instant.EPOCH
                    val b = Dates.parse(inlined.get("checked_at").str) ?: Instant.EPOCH
                    if (a >= b) shipped else inlined
                }
            } else {
                inlined
            }
        }?.takeIf {
            // The gates run only on the chosen copy. If the newer shipped copy fails them, the
            // result is null even when the inlined copy would have passed.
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
        val validation = validation(packet, entry)
        // No validation anywhere means the brief is judged on its own gates. A validation that
        // exists but fails its gates, or one marked withdrawn, rejects the brief.
        // `partially_withdrawn` continues to the per-source and per-fact checks below.
        if (packet.get("prematch_validation").isNull && entry.get("newsValidation").isNull) {
            // No validation at all: the brief only has to pass its own gates.
        } else if (validation == null || validation.get("status").str == "withdrawn") {
            return null
        }
        val kickoff = Dates.parse(prematchIntelFixture.get("kickoff").str)
        // The brief must have at least one fact or lineup, and its kickoff must parse and equal
        // the entry's.
        val intelValid = prematchIntel.get("schema_version").int == 1 &&
            prematchIntelFixture.get("match_id").str == entry.get("id").str &&
            kickoff != null && kickoff == Dates.parse(entry.get("kickoff").str) &&
            !(prematchIntel.get("facts").array.isEmpty() && prematchIntel.get("lineups").array.isEmpty())
        // Repeating `kickoff == null` lets the compiler treat `kickoff` as non-null in the
        // published_at comparison below; the boolean `intelValid` alone does not do that.
        if (!intelValid || kickoff == null) return null
        // Sources without an id are dropped from this set, which is what the size comparison
        // further down relies on.
        val sources = prematchIntel.get("sources").array.mapNotNull { it.get("id").str }.toSet()
        // A validation for another generation, a blocked source or a withdrawn fact rejects the whole brief.
        run {
            // With no validation, `return@run` skips these checks. The `return null` statements
            // inside leave `brief` itself, not just the block.
            val activeValidation = validation ?: return@run
            // If `original_generated_at` is absent, the generation check is skipped.
            val originalGeneratedAt = activeValidation.get("original_generated_at").str
            if (originalGeneratedAt != null && originalGeneratedAt != prematchIntel.get("generated_at").str) return null
            if (prematchIntel.get("sources").array.any { activeValidation.get("blocked_source_ids").array.contains(it.get("id")) }) return null
            if (prematchIntel.get("facts").array.any { activeValidation.get("withdrawn_fact_ids").array.contains(it.get("id")) }) return null
        }
        // Rejects duplicate or missing source ids. Example: ids a, a, b build a set of 2 against 3
        // sources, so the result is null.
        if (sources.size != prematchIntel.get("sources").array.size) return null
        // Every source needs an https url and a parseable `published_at` no later than kickoff. A
        // source published one minute after kickoff rejects the brief.
        if (!prematchIntel.get("sources").array.all { s ->
                val pub = Dates.parse(s.get("published_at").str)
                (s.get("url").str?.startsWith("https://") == true) && (pub != null && pub <= kickoff)
            }
        ) return null
        // Each fact needs a home or away side, a known category, a non-empty title and summary,
        // and a non-null impact, though an empty impact passes here and is hidden in the view. It
        // also needs evidence in which every entry cites a known source id and has a paragraph id.
        if (!prematchIntel.get("facts").array.all { f ->
                f.get("side").str in setOf("home", "away") && f.get("category").str in setOf("press", "injury", "lineup") &&
                    !f.get("title").str.isNullOrEmpty() && !f.get("summary").str.isNullOrEmpty() &&
                    f.get("impact").str != null && f.get("evidence").array.isNotEmpty() &&
                    f.get("evidence").array.all { ev -> (ev.get("source_id").str ?: "") in sources && ev.get("paragraph_id").str != null }
            }
        ) return null
        // Each lineup must cite a known source, carry one of three statuses and list exactly 11
        // players.
        if (!prematchIntel.get("lineups").array.all { l ->
                l.get("side").str in setOf("home", "away") && (l.get("source_id").str ?: "") in sources &&
                    l.get("status").str in setOf("reported_confirmed", "official_confirmed", "predicted") &&
                    l.get("players").array.size == 11
            }
        ) return null
        // The intelligence object is returned as read from the packet, with no fields filtered
        // out.
        return prematchIntel
    }

    /**
     * The pre-kickoff checks for this fixture, or null unless the `match_id` and `kickoff`
     * match the entry and `checked_at` is a valid instant.
     */
    fun checks(packet: J, entry: J): J? {
        // Only the id, `checked_at` and kickoff are checked; there is no schema or status gate as
        // in `validation`.
        val c = packet.get("prematch_checks")
        val scheduleValid = c.get("match_id").str == entry.get("id").str &&
            Dates.parse(c.get("checked_at").str) != null &&
            same(c.get("kickoff").str, entry.get("kickoff").str)
        return c.takeIf { scheduleValid }
    }

    /** Date-only → `YYYY-MM-DD · 时刻未提供`; anything else goes through [Dates.dateTime]. */
    fun time(v: String?): String {
        // Null gives an empty string. The regex must match the whole string, so a value with a
        // time part goes to `Dates.dateTime`.
        if (v == null) return ""
        val dateOnly = Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(v)
        return if (dateOnly) "$v · ${L("时刻未提供")}" else Dates.dateTime(v)
    }
}

/**
 * The list order sets the tab order passed to `DetailTabs`, and "all" is the default tab. It is
 * also searched to label each fact's category and to build the empty-state message.
 */
private val pmCategories = listOf("all" to "要点", "press" to "发布会", "injury" to "伤停", "lineup" to "阵容")

/**
 * Statuses not in this map get the fallback label used where fact badges are drawn.
 */
private val pmStatuses =
    mapOf(
        "official" to "官方消息",
        "coach_statement" to "教练表态",
        "reported" to "媒体报道",
        "possible" to "仍待确认",
        "conflict" to "信息有差异",
    )

/**
 * `side` equal to "all" shows home then away; any other value shows only that side. The remembered
 * state has no keys, so the tab and expansion choices persist while this call stays at the same
 * place in the composition.
 */
@Composable
fun PrematchView(brief: J, side: String, entry: J) {
    val context = LocalContext.current
    var category by remember { mutableStateOf("all") }
    var changesExpanded by remember { mutableStateOf(false) }
    var limitationsExpanded by remember { mutableStateOf(false) }
    var sourcesExpanded by remember { mutableStateOf(false) }
    // Holds one fact id at a time, so opening one fact's evidence closes any other.
    var evidenceOpen by remember { mutableStateOf<String?>(null) }
    // A source missing an id is keyed by "". With `associateBy`, a later source with the same id
    // replaces an earlier one.
    val sources = brief["sources"].array.associateBy { it["id"].str ?: "" }
    val scopes = if (side == "all") listOf("home", "away") else listOf(side)
    // The press tab also shows facts whose status is `coach_statement`, whatever their category.
    // An injury fact with that status appears under both press and injury.
    val facts = brief["facts"].array.filter { f ->
        (f["side"].str ?: "") in scopes && (category == "all" || f["category"].str == category ||
        (category == "press" && f["status"].str == "coach_statement"))
    }
    val overview = brief["overview"].str ?: ""
    // A Chinese overview names the teams by their fixture names and aliases; swap in the display names.
    val displayOverview = if (overview.any { it.code in 0x4E00..0x9FFF })
        listOf("home", "away").fold(overview) { acc, s ->
            val names = listOfNotNull(brief["fixture"][s + "_name"].str) +
                brief["fixture"][s + "_aliases"].array.mapNotNull { it.str }
            // Longest names are replaced first, so a short alias contained in a longer name cannot
            // break it. Example: with "ABC" and "AB", "ABC" is replaced before "AB" is tried.
            names.sortedByDescending { it.length }.fold(acc) { t, name ->
                if (name.isEmpty()) t else t.replace(name, teamName(entry, s))
            }
        } else overview

    Block(
        "AI 赛前情报",
        Prematch.time(brief["generated_at"].str) + " " + L("更新")
    ) {
        Text(
            displayOverview,
            fontSize = 14.sp,
            color = C.ink
        )
        val isRetrospective = brief["retrospective"].truthy
        if (isRetrospective) Note("赛前资料回溯 · 赛后整理，不含赛果")

        val changes = brief["changes"].array
        if (changes.isNotEmpty()) {
            Text(
                L("本次更新") + " · " + changes.size + " " + L("处变化") +
                    if (changesExpanded) " ▴" else " ▾",
                fontSize = 12.sp, color = C.primary,
                modifier =
                    Modifier.clickable {
                        changesExpanded = !changesExpanded
                    })
            if (changesExpanded) {
                changes.forEach { c ->
                    val kind = L(mapOf("added" to "新增", "updated" to "更新", "removed" to "不再沿用")[c["kind"].str ?: ""] ?: "")
                    Text(
                        kind + " " + teamName(entry, c["side"].str ?: "home") + " · " +
                            (c["title"].str ?: ""),
                        fontSize = 12.sp,
                        color = C.ink
                    )
                }
            }
        }

        DetailTabs(pmCategories, category) { category = it }

        scopes.forEach { s ->
            val sideFacts = facts.filter { f -> f["side"].str == s }
            // The "all" tab shows at most two facts per side; the other tabs show every matching
            // fact.
            val shown = if (category == "all") sideFacts.take(2) else sideFacts
            val sideLineups = brief["lineups"].array.filter {
                it["side"].str == s
            }
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    teamName(entry, s),
                    modifier = Modifier.weight(1f),
                    color = C.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // On the lineup tab the count adds that side's lineups to its facts.
                Text(
                    if (category == "all") L("重点情报") else (sideFacts.size + (if (category == "lineup") sideLineups.size else 0)).toString() + " " + L("条"),
                    fontSize = 12.sp,
                    color = C.muted
                )
            }
            shown.forEach { f ->
                val id = (f["id"].str ?: "") + s
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(
                        C.background
                    ).padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(
                            L(pmCategories.find {
                                it.first ==
                                    f["category"].str
                            }
                                ?.second ?: ""),
                            fontSize = 10.sp,
                            color = C.primary,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            L(pmStatuses[f["status"].str
                                ?: ""]
                                ?: "来源待核"),
                            fontSize = 10.sp,
                            color = C.muted
                        )
                    }
                    Text(f["title"].str ?: "", fontSize = 14.sp, color = C.ink, fontWeight = FontWeight.SemiBold)
                    Text(f["summary"].str ?: "", fontSize = 14.sp, color = C.ink)
                    f["impact"].str?.takeIf(String::isNotEmpty)?.let {
                        Text(
                            L("本场关注") + " " + it,
                            fontSize = 12.sp,
                            color = C.proInk,
                            modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(
                                C.proSurface
                            ).padding(6.dp)
                        )
                    }
                    // Publishers come only from evidence pointing at known sources; they are
                    // deduplicated, sorted and joined with " · ".
                    val pubs = f["evidence"].array.mapNotNull { e ->
                        sources[e["source_id"].str ?: ""]?.get("publisher")?.str
                    }.toSet().sorted().joinToString(" · ")
                    Text(
                        pubs + " " + L("查看依据") +
                            if (evidenceOpen == id) " ▴" else " ▾",
                        fontSize = 12.sp, color = C.primary,
                        modifier =
                            Modifier.clickable {
                                evidenceOpen = if (evidenceOpen == id) null else id
                            })
                    if (evidenceOpen == id) {
                        f["evidence"].array.forEach { e ->
                            val src = sources[e["source_id"].str ?: ""] ?: J.Null
                            Text(
                                (src["publisher"].str ?: "") + " ↗",
                                fontSize = 12.sp,
                                color = C.primary,
                                modifier = Modifier.clickable { openLink(context, src["url"].str) })
                            Text(
                                Prematch.time(src["published_at"].str) + " · " +
                                    L(if (src["transcription"].isNull) "原文" else "来源发布 · 转写") +
                                    L("第") + " " + (e["paragraph_id"].str ?: "").drop(1) + " " + L("段"),
                                fontSize = 10.sp,
                                color = C.muted
                            )
                        }
                        Note("事实按来源归纳，影响为 AI 解读；多家转述同一发布会不计作独立确认。")
                    }
                }
            }
            // On the lineup tab the empty message is suppressed when that side has lineups. On the
            // "all" tab the find deliberately fails, so the generic match-level label is used.
            if (shown.isEmpty() &&
                (category != "lineup" || sideLineups.isEmpty())
            ) Text(
                L("尚未取得可核实的") +
                    L(pmCategories.find {
                        it.first == category &&
                            category != "all"
                    }
                        ?.second ?: "本场") + L("消息，不代表没有相关情况。"),
                fontSize = 12.sp,
                color = C.muted
            )
            // Lineups are listed only on the lineup tab; their status picks both the heading and
            // the provenance label.
            if (category == "lineup") sideLineups.forEach { l ->
                val src = sources[l["source_id"].str ?: ""] ?: J.Null
                Text(
                    L(if (l["status"].str ==
                        "predicted"
                    ) {
                        "预计首发"
                    } else {
                        "首发"
                    }) + " 11 " + L("人") +
                        "  " + L(when (l["status"].str) {
                        "official_confirmed" -> "官方公布"
                        "predicted" -> "媒体预测 · 尚未确认"
                        else -> "媒体刊载正式名单"
                    }),
                    fontSize = 14.sp,
                    color = C.ink,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    L("来源：") + (src["publisher"].str ?: "") + " · " +
                        Prematch.time(src["published_at"].str) +
                        (l["formation"].str?.let { " · $it" }
                            ?: ""),
                    fontSize = 12.sp,
                    color = C.muted
                )
                Text(
                    l["players"].array.mapNotNull {
                        it["name"].str
                    }.joinToString("、"),
                    fontSize = 12.sp,
                    color = C.ink
                )
            }
        }

        // The limitations section is drawn only when limitations exist, and it starts collapsed.
        val limitations = brief["limitations"].array
        if (limitations.isNotEmpty()) {
            Text(
                L("信息边界") + " · " + limitations.size + " " + L("项") +
                    if (limitationsExpanded) " ▴" else " ▾",
                fontSize = 12.sp,
                color = C.primary,
                modifier =
                    Modifier.clickable {
                        limitationsExpanded = !limitationsExpanded
                    })
            if (limitationsExpanded) {
                limitations.forEach {
                    Text(
                        it.str ?: "",
                        fontSize = 12.sp,
                        color = C.ink
                    )
                }
            }
        }
        // The catalog count covers every source in the brief, not only those cited by facts on the
        // current tab.
        Text(
            L("来源目录") + " · " + brief["sources"].array.size + " " + L("篇") +
                if (sourcesExpanded) " ▴" else " ▾",
            fontSize = 12.sp, color = C.primary,
            modifier =
                Modifier.clickable {
                    sourcesExpanded = !sourcesExpanded
                })
        if (sourcesExpanded) brief["sources"].array.forEach { s ->
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    (s["publisher"].str ?: "") + " ↗",
                    fontSize = 12.sp,
                    color = C.primary,
                    modifier =
                        Modifier.clickable {
                            openLink(
                                context,
                                s["url"].str
                            )
                        })
                Text(
                    L(if (s["kind"].str ==
                        "club"
                    ) {
                        "俱乐部官方"
                    } else {
                        "媒体报道"
                    }) +
                        " · " + Prematch.time(s["published_at"].str),
                    fontSize = 10.sp,
                    color = C.muted
                )
                Text(
                    s["title"].str
                        ?: "",
                    fontSize = 12.sp,
                    color = C.ink
                )
            }
        }
    }
}

private fun teamName(e: J, side: String): String = Names.team(e, side)

private fun openLink(context: Context, link: String?) {
    link?.takeIf { it.startsWith("https://") }?.let {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(it))
        )
    }
}
