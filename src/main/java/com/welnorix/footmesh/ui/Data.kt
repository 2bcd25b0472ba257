/*
 * Renders a match's data tab as a set of sub-pages, each driven by JSON-like values passed down
 * from the caller. DataTab remembers which sub-page is open and dispatches to it. Each page keeps
 * its own remembered filter state, and rebuilds its lists from the inputs on every recomposition.
 * Fundamentals merges recent-form and head-to-head rows from three sources and tallies points per
 * match. StatisticsPage narrows each history list to finished matches before kickoff, collects the
 * metric labels those matches carry, and averages them per side through statAvg and statValue.
 */
package com.welnorix.footmesh.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.Fmt
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.core.Names
import com.welnorix.footmesh.core.SourceTerms
import java.time.Instant
import java.util.Locale

/**
 * Data tab of match detail.
 * Sections: 实力对比 StrengthPage → 基本面 Fundamentals → 技术面 StatisticsPage("statistics") →
 * 角球 StatisticsPage("corners") → 更多 ExtraData (only when extra data is present).
 */

// ----------- shared small atoms -----------

@Composable
private fun Chips(items: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // The row scrolls horizontally so any number of chips fits; a chip counts as selected when its
    // key equals the selected string, and onSelect receives the key, not the label.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Pairs are destructured as key then label, so callers must put the value first and the
        // display text second.
        items.forEach { (key, label) -> Chip(label, selected = selected == key) { onSelect(key) } }
    }
}

/**
 * Matches the substring "friendl" in any case, so "Friendly" and "Friendlies" both hit, as does
 * 友谊; used to drop friendlies from recent form and head-to-head.
 */
private val friendly = Regex("friendl|友谊", RegexOption.IGNORE_CASE)

// ----------- helpers -----------

private fun points(r: J): Int {
    // A missing score counts as 0 on either side, so a row with neither score scores as a draw (0
    // == 0 gives 1 point).
    val f = r["goals_for"].num ?: 0.0
    val a = r["goals_against"].num ?: 0.0
    // Example: goals_for 2, goals_against 1 gives 3; 1 and 1 gives 1; 0 and 2 gives 0. Only these
    // three values are returned, so win, draw and loss counts always add up to the list size.
    return if (f > a) 3 else if (f == a) 1 else 0
}

/**
 * Keeps at most the first ten characters, which is the yyyy-MM-dd part when the string starts with
 * such a date; null becomes an empty string.
 */
private fun day(s: String?): String = (s ?: "").take(10)

// ----------- 基本面 Fundamentals -----------

@Composable
private fun Fundamentals(entry: J, view: J, base: J, statistics: J) {
    // These remembered values survive recomposition but have no key, so they are not reset when a
    // different entry is passed in.
    var tab by remember { mutableStateOf("form") }
    // recentCount 0 disables the take() limit in teamRecent and shows every qualifying match.
    var recentCount by remember { mutableStateOf(5) } // 0 = 全部
    var venue by remember { mutableStateOf("all") } // all | home | away
    val home = Names.team(entry, "home")
    val away = Names.team(entry, "away")
    val row = base["row"]
    // Team names for rebuilt head-to-head rows come from view["match"] when present, otherwise
    // from the entry itself.
    val nameSource = if (!view["match"].isNull) view["match"] else entry
    // Captured once per recomposition; a row whose date does not parse falls back to this instant
    // and so fails the strict "< now" test below.
    val now = Instant.now()

    // 球队近况：取已开赛且有比分的比赛，按日期倒序去重，再按场地筛选并排除友谊赛。
    fun teamRecent(t: String): List<J> {
        // The sources do not merge: the first non-empty list wins, checked in the order statistics
        // history, view recentAll, base row team matches.
        val source = statistics["history"][t].array
            .ifEmpty { view["recentAll"][t].array.ifEmpty { row["teams"][t]["matches"].array } }
        val seen = mutableSetOf<String>()
        // The order of steps matters: sorting newest first before de-duplicating means the newest
        // copy of a repeated fixture is the one kept.
        val played = source
            .filter { r -> (Dates.parse(r["date"].str) ?: now) < now && r["goals_for"].num != null && r["goals_against"].num != null }
            .sortedByDescending { Dates.parse(it["date"].str) ?: Instant.EPOCH }
            .filter { seen.add(Fmt.clean(it["fixture_id"]).ifEmpty { it["date"].str ?: "" }) }
        // The venue and status filters run after de-duplication. Only status "FT" passes here, so
        // AET and PEN results are left out of recent form.
        val venued = played.filter { venue == "all" || it["venue"].str == venue }
            .filter { it["status"].str == "FT" && !friendly.containsMatchIn(it["competition"].str ?: "") }
        // The count limit applies last. Example: with recentCount 5 and 8 qualifying matches, the
        // newest 5 are shown.
        return if (recentCount == 0) venued else venued.take(recentCount)
    }
    // Index 0 is the home team and index 1 the away team; both the summary table and the per-team
    // lists rely on this order.
    val recent = listOf("home", "away").map { teamRecent(it) }

    // 历史交锋 — rows without historical_home get home/away names and scores from their venue;
    // then past, non-friendly matches, newest first.
    val h2h = row["head_to_head"].array
        .mapNotNull { h2 ->
            if (!h2["historical_home"].isNull) return@mapNotNull h2
            val v = h2["venue"].str
            // A row that has no historical_home and no usable venue cannot be oriented, so it is
            // dropped.
            if (v != "home" && v != "away") return@mapNotNull null
            val wasHome = v == "home"  // 该场里本场主队曾在主场则 true
            val hf = h2["goals_for"]
            val ha = h2["goals_against"]
            // goals_for and goals_against belong to this match's home team. Example: venue "away",
            // for 2, against 1 gives historical_home = nameSource away team with score 1, and
            // historical_away = nameSource home team with score 2.
            h2.with("historical_home", nameSource[if (wasHome) "home" else "away"])
                .with("historical_away", nameSource[if (wasHome) "away" else "home"])
                .with("historical_home_score", if (wasHome) hf else ha)
                .with("historical_away_score", if (wasHome) ha else hf)
        }
        .filter { (Dates.parse(it["date"].str) ?: now) < now && !friendly.containsMatchIn(it["competition"].str ?: "") }
        .sortedByDescending { Dates.parse(it["date"].str) ?: Instant.EPOCH }
        .take(10)

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
        ) {
            // The tab keys double as the values tested by the when below; the labels are
            // display-only.
            for ((v, l) in listOf("form" to "近况", "h2h" to "交锋", "schedule" to "赛程")) {
                Chip(l, selected = tab == v) { tab = v }
            }
        }

        // Any tab value other than "h2h" or "schedule", including "form", falls through to the
        // recent-form view.
        when (tab) {
            "h2h" -> Block("历史交锋") {
                // The note and the forEach are independent; with an empty list the loop draws
                // nothing and only the note shows.
                if (h2h.isEmpty()) Note("没有可核实的双方正式交锋记录，不能据此判断历史优势。")
                h2h.forEach { h ->
                    val hs = h["historical_home_score"].int
                    // A missing score on either side renders as an em dash rather than 0.
                    val aw = h["historical_away_score"].int
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.width(84.dp)) {
                            Text(day(h["date"].str), color = C.ink, fontSize = 11.sp)
                            Text(h["competition"].str ?: "", color = C.muted, fontSize = 9.sp, maxLines = 1)
                        }
                        Text(h["historical_home"].str ?: "", Modifier.weight(1f), color = C.ink, fontSize = 12.sp, textAlign = TextAlign.End, maxLines = 1)
                        Text(
                            "${hs ?: "\u2014"} : ${aw ?: "\u2014"}",
                            Modifier.padding(horizontal = 8.dp),
                            color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        )
                        Text(h["historical_away"].str ?: "", Modifier.weight(1f), color = C.ink, fontSize = 12.sp, maxLines = 1)
                    }
                }
            }

            "schedule" -> {
                for (t in listOf("home", "away")) {
                    // Upcoming fixtures are rendered in their stored order, with no date filtering
                    // or sorting in this code.
                    val upcoming = row["upcoming"][t].array
                    Block(if (t == "home") home else away, "未来 14 天") {
                        if (upcoming.isEmpty()) Note("尚未取得这部分基础数据。")
                        upcoming.forEach { r ->
                            Row {
                                Text(day(r["date"].str), Modifier.width(84.dp), color = C.ink, fontSize = 12.sp)
                                Text(
                                    r["competition_label"].str ?: r["competition"].str ?: "",
                                    Modifier.weight(1f), color = C.muted, fontSize = 11.sp, maxLines = 1,
                                )
                                // Only venue "away" gets the "@ " prefix; home, missing or any
                                // other value shows "vs ".
                                Text(
                                    (if (r["venue"].str == "away") "@ " else "vs ") + (r["opponent"].str ?: ""),
                                    color = C.ink, fontSize = 12.sp,
                                )
                            }
                        }
                    }
                }
            }

            else -> {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
                ) {
                    // Selecting 0 maps to the unlimited case in teamRecent.
                    for ((n, l) in listOf(5 to "近5场", 10 to "近10场", 0 to "全部")) {
                        Chip(l, selected = recentCount == n) { recentCount = n }
                    }
                    for ((v, l) in listOf("all" to "全部场地", "home" to "主场", "away" to "客场")) {
                        Chip(l, selected = venue == v) { venue = v }
                    }
                }
                // The subtitle mirrors recentCount: 0 shows the "all" label, otherwise the count
                // between the two label parts.
                Block("近期状态", if (recentCount == 0) L("全部") else "${L("近")} $recentCount ${L("场")}") {
                    // overview table
                    Row(verticalAlignment = Alignment.Top) {
                        Text(L("球队"), Modifier.weight(2f), color = C.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        listOf("场次", "胜", "平", "负").forEach {
                            Text(L(it), Modifier.weight(1f), color = C.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    // Each row counts matches, then wins, draws and losses through points(); the
                    // loop relies on recent having exactly the home and away entries.
                    recent.forEachIndexed { idx, list ->
                        Row(verticalAlignment = Alignment.Top) {
                            Text(
                                if (idx == 0) home else away,
                                Modifier.weight(2f), color = C.ink, fontSize = 12.sp,
                                overflow = TextOverflow.Ellipsis, maxLines = 1,
                            )
                            listOf(
                                list.size,
                                list.filter { points(it) == 3 }.size,
                                list.filter { points(it) == 1 }.size,
                                list.filter { points(it) == 0 }.size,
                            ).forEach { n ->
                                Text("$n", Modifier.weight(1f), color = C.ink, fontSize = 12.sp)
                            }
                        }
                    }
                    // per-team match list
                    recent.forEachIndexed { idx, list ->
                        val team = if (idx == 0) home else away
                        Text(
                            team,
                            Modifier.padding(top = 6.dp), color = C.ink,
                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        )
                        if (list.isEmpty()) Note("当前筛选下没有已保存的比赛。")
                        list.forEach { r ->
                            val pts = points(r)
                            // Any venue other than "away" is drawn as if this team played at home.
                            val isAway = r["venue"].str == "away"
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.width(80.dp)) {
                                    Text(day(r["date"].str), color = C.ink, fontSize = 11.sp)
                                    Text(r["competition"].str ?: "", color = C.muted, fontSize = 9.sp, maxLines = 1)
                                }
                                // The row is laid out as home side on the left and away on the
                                // right, so for away matches the opponent is on the left and the
                                // score is flipped.
                                Text(
                                    if (isAway) r["opponent"].str ?: "" else team,
                                    Modifier.weight(1f), color = C.ink, fontSize = 12.sp, textAlign = TextAlign.End, maxLines = 1,
                                )
                                // Null goals show as 0, although teamRecent has already required
                                // both goal values.
                                val hf = r["goals_for"].int ?: 0
                                val ha = r["goals_against"].int ?: 0
                                // Example: an away match with goals_for 2 and goals_against 1
                                // reads "opponent 1 : 2 team".
                                Text(
                                    if (isAway) "$ha : $hf" else "$hf : $ha",
                                    color = C.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    if (isAway) team else r["opponent"].str ?: "",
                                    Modifier.weight(1f), color = C.ink, fontSize = 12.sp, maxLines = 1,
                                )
                                // The badge letter and its colour both come from pts: 3 is a win,
                                // 1 a draw, and anything else a loss.
                                Text(
                                    L(if (pts == 1) "平" else if (pts == 3) "胜" else "负"),
                                    Modifier.size(18.dp).clip(RoundedCornerShape(3.dp)).background(
                                        if (pts == 1) C.faint else if (pts == 3) C.up else C.down,
                                    ),
                                    color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// ----------- 技术面 StatisticsPage (statistics / corners) -----------

@Composable
private fun StatisticsPage(entry: J, view: J, preset: String?) {
    // group only matters when there is no preset; on the corners page the preset overrides it.
    var group by remember { mutableStateOf("shots") }
    // Empty means no explicit metric choice; the first metric of the active group is then used.
    var chosenLabel by remember { mutableStateOf("") }
    var recentCount by remember { mutableStateOf(5) } // 0 = 全部
    var venue by remember { mutableStateOf("all") }
    var side by remember { mutableStateOf("home") }

    // Stats are shown only when the statistics document has schema_version 1 and its kickoff
    // parses to the same instant as the entry's kickoff.
    val statsReady = view["schema_version"].int == 1 &&
        Dates.parse(view["kickoff"].str) == Dates.parse(entry["kickoff"].str)
    if (!statsReady) {
        StateBox(false, L("尚未取得这部分基础数据。"), null)
        // The early return happens before any further state is read, so the placeholder is the
        // only content drawn.
        return
    }

    // A missing kickoff becomes Instant.MAX, so every dated record passes the "before kickoff"
    // test.
    val kickoff = Dates.parse(entry["kickoff"].str) ?: Instant.MAX
    // When captured_at is missing or unparseable, the upper bound on record dates is not applied.
    val capturedAt = Dates.parse(view["captured_at"].str)
    // A record qualifies only with a non-empty fixture_id, a parseable date before kickoff and not
    // after capture, status FT, AET or PEN, and a matching venue.
    fun records(who: String): List<J> {
        val seen = mutableSetOf<String>()
        val list = view["history"][who].array
            .filter { r ->
                val id = r["fixture_id"].str ?: ""
                val d = Dates.parse(r["date"].str)
                // seen.add comes last so that only records passing every other test claim an id;
                // the first one in stored order wins, since there is no sorting here.
                id.isNotEmpty() && d != null && d < kickoff && (capturedAt == null || d <= capturedAt) &&
                    (r["status"].str ?: "") in setOf("FT", "AET", "PEN") &&
                    (venue == "all" || r["venue"].str == venue) &&
                    seen.add(id)
            }
        // take() keeps the first records in stored order, so "recent" depends on history already
        // being ordered newest first.
        return if (recentCount == 0) list else list.take(recentCount)
    }
    val home = Names.team(entry, "home")
    val away = Names.team(entry, "away")
    val homeRecords = records("home")
    val awayRecords = records("away")
    // Head-to-head records go through the same venue filter as the team lists.
    val h2hRecords = records("h2h")
    val recordMap = mapOf("home" to homeRecords, "away" to awayRecords, "h2h" to h2hRecords)
    // The combined list is used only to discover which metric labels exist in the current scope.
    val allRecords = homeRecords + awayRecords + h2hRecords

    // 指标集合：样本里出现过的指标（去重，「Expected Goals」以 expected_goals 收口）。
    val labels = buildList<String> {
        allRecords.forEach { r ->
            r["metrics"].obj.keys.forEach { label ->
                if (label != "Expected Goals" && label !in this) add(label)
            }
        }
        if ("expected_goals" !in this && allRecords.any { !it["metrics"]["Expected Goals"].isNull }) add("expected_goals")
    }

    // The corners page passes preset "corners", so the group chips and the group state have no
    // effect there.
    val activeGroup = preset ?: group
    val groupMetrics = labels.filter { StatLabels.group(it) == activeGroup }
    // Fallback order: the remembered choice if it belongs to the group, then the group's first
    // label, then "Corner Kicks" for corners, otherwise empty. Example: corners with no corner
    // labels gives "Corner Kicks", which then fails the check below and shows the note.
    val metric = if (chosenLabel in groupMetrics) chosenLabel else (groupMetrics.firstOrNull() ?: if (activeGroup == "corners") "Corner Kicks" else "")
    // Percent metrics drop the total row and column and have a "%" appended to their values.
    val pct = StatLabels.percent(metric)

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A non-empty errors object only adds a notice; whatever data is present is still
        // rendered.
        if (view["errors"].obj.isNotEmpty()) {
            Note("部分统计暂未更新，当前仅展示已取得数据。")
        }

        // 分组 chips（无 preset 时显示；不含「角球」分组，「其他」仅在有对应指标时显示）
        if (preset == null) {
            // The corners group is hidden here because it has its own sub-page, and "other"
            // appears only when some label maps to it. Switching group clears chosenLabel so the
            // new group starts at its first metric.
            Chips(
                items = StatLabels.groups
                    .filter { (key, _) -> key != "corners" }
                    .filter { (key, _) -> if (key == "other") labels.any { StatLabels.group(it) == "other" } else true },
                selected = group,
                onSelect = { group = it; chosenLabel = "" },
            )
        }
        // 回看范围 + 场地
        Chips(
            items = listOf("5" to "近5场", "10" to "近10场", "0" to "全部已保存"),
            selected = recentCount.toString(),
            onSelect = { recentCount = it.toInt() },
        )
        Chips(
            items = listOf("all" to "全部场地", "home" to "主场", "away" to "客场"),
            selected = venue,
            onSelect = { venue = it },
        )

        // 指标 chips（组内多于 1 个才显示）
        val metricChips = groupMetrics.map { it to (StatLabels.labels[it] ?: it) }
        // With one metric or none in the group, no picker is shown and the metric is fixed by the
        // fallback above.
        if (metricChips.size > 1) Chips(metricChips, metric) { chosenLabel = it }

        // Guards both the empty fallback and the "Corner Kicks" default when no record actually
        // carries that label.
        if (metric.isEmpty() || metric !in labels) {
            // no metric data for this scope
            Note("此范围暂无可比原值。")
        } else {
            // 场均对比
            val rows = if (pct) listOf("for" to "本队场均", "against" to "对手场均")
                      else listOf("for" to "本队场均", "against" to "对手场均", "total" to "合计场均")
            Block("${L(StatLabels.labels[metric] ?: metric)} · ${L("常规时间场均对比")}") {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Spacer(Modifier.weight(1f))
                    Text(home, Modifier.weight(1f), color = C.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text(away, Modifier.weight(1f), color = C.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                rows.forEach { (k, label) ->
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text(L(label), Modifier.weight(1f), color = C.muted, fontSize = 12.sp)
                        // Each pair is an average, or null, and the number of matches that
                        // produced it; the average renders as an em dash when null.
                        listOf(statAvg(recordMap, metric, "home", k), statAvg(recordMap, metric, "away", k)).forEach { (v, n) ->
                            Column(Modifier.weight(1f)) {
                                // Locale.US keeps the decimal separator a point whatever the
                                // device locale; example: 1.5 renders as "1.50".
                                Text(
                                    if (v != null) "${String.format(Locale.US, "%.2f", v)}${if (pct) "%" else ""}" else "\u2014",
                                    color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                )
                                Text("$n ${L("场")}", color = C.muted, fontSize = 10.sp)
                            }
                        }
                    }
                }
                Note("各项有效场数见下表；缺失不计为 0。")
            }

            // 逐场对比 — 主队 / 客队 / 双方交锋
            Segmented(
                listOf("home" to home, "away" to away, "h2h" to "双方交锋"),
                side,
            ) { side = it }

            // side is always one of the three keys offered, so the empty fallback only covers an
            // unexpected value.
            val recs = recordMap[side] ?: emptyList()
            Block(if (side == "h2h") "双方交锋" else if (side == "away") away else home, "${recs.size} ${L("场")}") {
                recs.forEach { r ->
                    val f = statValue(r, "for", metric)
                    val a = statValue(r, "against", metric)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1.3f)) {
                            Text(day(r["date"].str), color = C.ink, fontSize = 11.sp)
                            Text(r["competition"].str ?: "", color = C.muted, fontSize = 9.sp, maxLines = 1)
                        }
                        Column(Modifier.weight(1.5f)) {
                            Text(r["opponent"].str ?: "\u2014", color = C.ink, fontSize = 11.sp, maxLines = 1)
                            Text(
                                L(when (r["venue"].str) { "home" -> "主场"; "away" -> "客场"; else -> "场地未确认" }),
                                color = C.muted, fontSize = 9.sp,
                            )
                        }
                        // Per-match values include AET and PEN records, while the averages above
                        // count FT only.
                        Text(statFmt(pct, f), Modifier.weight(0.8f), color = C.ink, fontSize = 12.sp)
                        Text(statFmt(pct, a), Modifier.weight(0.8f), color = C.ink, fontSize = 12.sp)
                        if (!pct) {
                            // The total appears only when both sides have a value; one missing
                            // value shows an em dash, not a partial sum.
                            Text(if (f != null && a != null) Fmt.n(f + a, 2) else "\u2014",
                                Modifier.weight(0.8f), color = C.ink, fontSize = 12.sp)
                        }
                    }
                }
                if (recs.isEmpty()) Note("当前筛选下没有已保存的比赛。")
            }
        }
    }
}

// per-match value of a metric for one side, and its average over finished matches
private fun statValue(r: J, side: String, label: String): Double? {
    // Goals are read from the score fields, not from metrics, so every qualifying record can
    // supply them.
    if (label == "Goals") return r[if (side == "for") "goals_for" else "goals_against"].num
    // Older records store expected goals under "Expected Goals"; that node is used whenever
    // "expected_goals" is absent.
    val node = if (r["metrics"][label].isNull && label == "expected_goals") r["metrics"]["Expected Goals"] else r["metrics"][label]
    val x = node[side].num ?: return null
    // NaN or infinite values count as missing, as does any value that cannot be read as a number.
    if (!x.isFinite()) return null
    // Percentages outside 0..100 are rejected rather than clamped.
    if (StatLabels.percent(label) && (x < 0 || x > 100)) return null
    return x
}
private fun statFmt(pct: Boolean, v: Double?): String =
    if (v != null) Fmt.n(v, 2) + (if (pct) "%" else "") else "\u2014"

/**
 * Only status "FT" records feed the average. The count returned is the number of values actually
 * averaged, so a missing value lowers the count instead of adding a zero.
 */
private fun statAvg(records: Map<String, List<J>>, metric: String, who: String, side: String): Pair<Double?, Int> {
    val list = records[who] ?: emptyList()
    val finished = list.filter { it["status"].str == "FT" }
    val vals = finished.mapNotNull {
        if (side == "total") {
            val f = statValue(it, "for", metric); val a = statValue(it, "against", metric)
            // Example: three FT matches whose totals are 4, missing and 6 give (5.0, 2).
            if (f != null && a != null) f + a else null
        } else statValue(it, side, metric)
    }
    // An empty value list gives a null average with count 0.
    return (if (vals.isEmpty()) null else vals.average()) to vals.size
}

// ----------- 更多 ExtraData -----------

/**
 * The extras document: `predictions.advice` (a note on top), then `markets[]`, each
 * `{name, values[{value, handicap, odd}]}`, each as MarketRows shows it. Names, labels,
 * lines and advice go through SourceTerms; unknown terms show as the source wrote them.
 */
@Composable
private fun ExtraData(entry: J, extras: J) {
    val markets = extras["markets"].array
    // The advice note is shown only when this call returns a non-null string.
    val advice = SourceTerms.advice(extras["predictions"]["advice"].str)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (advice != null) Note(advice)
        if (markets.isNotEmpty()) Block("更多") { markets.forEach { MarketRows(it) } }
        // The placeholder appears only when there are neither markets nor advice.
        if (markets.isEmpty() && advice == null) Note("尚未取得这部分基础数据。")
    }
}

// ----------- DataTab shell -----------

@Composable
fun DataTab(entry: J, view: J, base: J, statistics: J, extra: J = J.Null) {
    // Opens on the strength page; the choice survives recomposition but not leaving the
    // composition.
    var sub by remember { mutableStateOf("strength") }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The "更多" tab is offered only when extra data is non-null.
        val subs = listOf("strength" to "实力对比", "form" to "基本面", "statistics" to "技术面", "corners" to "角球") +
            (if (!extra.isNull) listOf("extra" to "更多") else emptyList())
        Segmented(subs, sub) { sub = it }
        // The statistics document is passed as StatisticsPage's view argument, so that page reads
        // schema_version, kickoff and history from it; "form" and any unknown key reach
        // Fundamentals through the else branch.
        when (sub) {
            "strength" -> StrengthPage(entry, view, base, statistics)
            "statistics" -> StatisticsPage(entry, statistics, null)
            "corners" -> StatisticsPage(entry, statistics, "corners")
            "extra" -> ExtraData(entry, extra)
            else -> Fundamentals(entry, view, base, statistics)
        }
    }
}
