/*
 * Renders a match's live tab from two JSON-like documents, with the view chosen by the phase that
 * LiveLogic.state derives from them. In the "live" or "finished" phase it shows three blocks: the
 * goal scorers, a home-versus-away statistics comparison for one period, and a newest-first event
 * timeline. In any other phase it shows a placeholder with a button that calls onLineup. Three
 * remembered values (goals-only switch, stats expansion, selected period) drive the filtering, and
 * changing any of them recomposes the tab, rebuilding stats and events from live each time.
 * LiveOdds draws the odds markets in every phase.
 */
package com.welnorix.footmesh.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.Fmt
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.core.Names

/**
 * entry supplies the team names and, together with live, the phase and update time; live supplies
 * statistics, events and liveOdds.
 */
@Composable
fun LiveTab(entry: J, live: J, onLineup: () -> Unit) {
    var goalsOnly by remember { mutableStateOf(false) }
    var statsExpanded by remember { mutableStateOf(false) }
    // Holds one of the Segmented keys "all", "first" or "second"; the same key selects each
    // statistic's periods entry and the minute range used to filter events.
    var period by remember { mutableStateOf("all") }

    /** Minute text for an event, suffixed with a prime mark. */
    fun minute(ev: J): String {
        // A minute_label takes priority over the numeric minute, and "—" is used when both are
        // missing; for example, minute 67 with no label gives "67′".
        val base = ev.get("minute_label").str ?: (ev.get("minute").int?.toString() ?: "—")
        return base + "′"
    }

    val state = LiveLogic.state(entry, live)
    // For a single period, each statistic's home and away values are replaced by that period's
    // values, and statistics with no entry for the period are dropped, so the list can shrink or
    // become empty.
    val stats = live.get("statistics").array.let { items ->
        if (period == "all") items else items.mapNotNull { item ->
            val p = item.get("periods").get(period)
            if (p.isNull) null else item.with("home", p.get("home"))
                .with("away", p.get("away"))
        }
    }
    // Each event's original position is stored as "index" before filtering, so the sort can still
    // break ties between events that share a minute and extra time.
    val events = live.get("events").array
        .mapIndexed { i, ev -> ev.with("index", J.N(i.toDouble())) }
        .filter { ev ->
            if (period == "all") true else {
                // Events without a numeric minute appear only under "all" and are excluded from
                // both half views.
                val m = ev.get("minute").num ?: return@filter false
                // The first half covers minutes up to 45, including stoppage time recorded as 45,
                // and the second covers 46 to 90, so an event at minute 105 appears only under
                // "all".
                if (period == "first") m <= 45 else m > 45 && m <= 90
            }
        }
        .filter { ev -> !goalsOnly || ev.get("is_goal") == J.B(true) }
        .sortedWith(
            compareByDescending<J> { it.get("minute").num ?: 0.0 }
                .thenByDescending { it.get("extra").num ?: 0.0 }
                .thenByDescending { it.get("index").num ?: 0.0 },
        )

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The update line is shown only when the state carries a timestamp.
        state.at?.let {
            Text(
                "${L("更新于")} ${Dates.dateTime(it)} · ${Dates.zoneLabel}",
                fontSize = 12.sp, color = C.muted,
            )
        }

        LiveOdds(live.get("liveOdds"))

        if (state.phase == "live" || state.phase == "finished") {
            // Scorers come from the unfiltered event list in its original order, so neither the
            // period selector nor the goals-only switch affects this block.
            val goals = live.get("events").array
                .filter { it.get("is_goal") == J.B(true) }
            if (goals.isNotEmpty()) {
                Block("进球球员") {
                    for (ev in goals)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(minute(ev), fontSize = 14.sp, color = C.ink,
                                modifier = Modifier.width(44.dp))
                            Text(ev.get("player").get("name").str.orEmpty(),
                                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                color = C.ink)
                            Text(L(LiveLogic.eventLabel(ev)), fontSize = 12.sp,
                                color = C.muted)
                        }
                }
            }

            Block("双方表现", "${L("主队")} · ${L("客队")}") {
                Segmented(listOf("all" to "全场", "first" to "上半场", "second" to "下半场"),
                    period) { period = it }
                Row {
                    Text(Names.team(entry, "home"), fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        color = C.ink, modifier = Modifier.weight(1f))
                    Text(Names.team(entry, "away"), fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        color = C.ink)
                }
                // Headline rows are shown in this fixed order; a row is skipped when the key is
                // absent from the current stats or neither side has a number.
                for ((key, title) in listOf(
                    "expected_goals" to "预期进球 xG", "Total Shots" to "射门",
                    "Shots on Goal" to "射正", "Ball Possession" to "控球率",
                )) {
                    val item = stats.firstOrNull { it.get("key").str == key } ?: continue
                    val h = item.get("home").num
                    val a = item.get("away").num
                    if (h == null && a == null) continue
                    val suffix = if (key == "Ball Possession") "%" else ""
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(h?.let { Fmt.n(it, 2) + suffix } ?: "—", fontSize = 14.sp,
                            fontWeight = FontWeight.Bold, color = C.ink)
                        Text(L(title), fontSize = 12.sp,
                            color = C.muted, textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f))
                        Text(a?.let { Fmt.n(it, 2) + suffix } ?: "—", fontSize = 14.sp,
                            fontWeight = FontWeight.Bold, color = C.ink)
                    }
                    // A missing side counts as 0 for the bar only, while its text above still
                    // shows "—". For example, h=3 and a=1 give total 4 and frac 0.75; if both are
                    // 0 or missing, frac is 0.5 and the bar is split evenly.
                    val hv = h ?: 0.0
                    val total = hv + (a ?: 0.0)
                    val frac = if (total > 0) (hv / total).toFloat() else 0.5f
                    Row(
                        modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(50)),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // A segment is left out when its share is zero so the other side fills the
                        // bar. coerceAtLeast keeps the weight above zero, because Compose's weight
                        // modifier requires a positive value.
                        if (frac > 0) Box(
                            Modifier.weight(frac.coerceAtLeast(0.001f)).fillMaxHeight()
                                .background(C.primary),
                        )
                        if (frac < 1) Box(
                            Modifier.weight((1 - frac).coerceAtLeast(0.001f)).fillMaxHeight()
                                .background(awayColor),
                        )
                    }
                }
                // This check runs on the period-filtered list, so choosing a half that no
                // statistic covers shows the note instead of the expand button.
                if (stats.isEmpty()) {
                    Note("本场技术统计尚未公布，比赛事件可继续查看。")
                } else {
                    TextButton(onClick = { statsExpanded = !statsExpanded }) {
                        Text(L(if (statsExpanded) "收起技术统计" else "全部技术统计"))
                    }
                    if (statsExpanded) {
                        for (item in stats) {
                            val key = item.get("key").str
                            // The label falls back in order: the item's own label, then the
                            // StatLabels entry for its key, then the raw key, then an empty
                            // string.
                            val label = item.get("label").str
                                ?: (key?.let { StatLabels.labels[it] } ?: key).orEmpty()
                            Row {
                                Text(item.get("home").num?.let { Fmt.n(it, 2) } ?: "—",
                                    fontSize = 12.sp, color = C.ink)
                                Text(L(label), fontSize = 12.sp, color = C.muted,
                                    textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
                                Text(item.get("away").num?.let { Fmt.n(it, 2) } ?: "—",
                                    fontSize = 12.sp, color = C.ink)
                            }
                        }
                    }
                }
                Note("灰色时段暂无统计；未提供的数据不计为 0。")
            }

            Block("比赛事件") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L("只看进球"), fontSize = 14.sp, color = C.ink,
                        modifier = Modifier.weight(1f))
                    Switch(checked = goalsOnly, onCheckedChange = { goalsOnly = it })
                }
                if (events.isEmpty()) {
                    Note(if (goalsOnly) "此时段无已记录进球" else "此时段暂无事件记录")
                }
                // Events whose side is "away" are aligned to the end; any other side, or none, is
                // aligned to the start.
                for (ev in events) { val away = ev.get("side").str == "away"
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(minute(ev), fontSize = 14.sp, color = C.muted,
                            modifier = Modifier.width(44.dp))
                        Column(modifier = Modifier.weight(1f),
                            horizontalAlignment = if (away) Alignment.End else Alignment.Start) {
                            Text(L(LiveLogic.eventLabel(ev)), fontSize = 12.sp,
                                color = C.muted)
                            Text(ev.get("player").get("name").str.orEmpty(), fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold, color = C.ink)
                            // A second name line is added only when an assist name exists. For
                            // "subst" events it gets an arrow prefix; for other types it is
                            // labelled as an assist.
                            ev.get("assist").get("name").str?.let {
                                Text(
                                    "${if (ev.get("type").str == "subst") "↑ " else "${L("助攻")} "}$it",
                                    fontSize = 12.sp, color = C.muted,
                                )
                            }
                        }
                    }
                }
                // Because events are listed newest first, this kickoff marker closes the timeline
                // at the bottom.
                Text(L("开赛"), fontSize = 12.sp, color = C.faint)
            }
        } else {
            // Covers every phase other than live and finished: "upcoming" gets fixed text, and any
            // other phase shows state.label with a general note.
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("⚽", fontSize = 32.sp)
                Text(
                    L(if (state.phase == "upcoming") "等待开球" else state.label),
                    fontWeight = FontWeight.SemiBold, color = C.ink,
                )
                Text(
                    L(if (state.phase == "upcoming") "本场阵容已可查看" else "后续安排以赛事公布为准"),
                    fontSize = 14.sp, color = C.muted,
                )
                TextButton(onClick = onLineup) { Text(L("查看阵容 →")) }
            }
        }
    }
}

/** The live document's odds: `liveOdds[{name, values[{value, odd, handicap}]}]`, one market after another. */
@Composable
fun LiveOdds(odds: J) {
    // When there are no markets, nothing is drawn, not even the block header.
    if (odds.array.isEmpty()) return
    Block("实时赔率") {
        odds.array.forEach { MarketRows(it) }
    }
}
