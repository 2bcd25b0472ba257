/*
 * Shows the saved schedule for one match day as a list of score rows that can be filtered.
 * MatchesScreen switches on AppModel.phase: it shows a spinner while loading, an error with a
 * retry action on failure, or the scoreboard once ready. Scoreboard works out which day to show
 * and attaches finished, ready reviews to entries that have no live score. It then applies the
 * tab, league, favourites and search filters and separates postponed or cancelled matches from the
 * rest. Each ScoreRow gets its phase, label, clock and score from entry, opens the match when
 * tapped and toggles the favourite through Library.
 */
package com.welnorix.footmesh.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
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
import com.welnorix.footmesh.LocalNav
import com.welnorix.footmesh.openMatch
import com.welnorix.footmesh.core.AppModel
import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.core.Library
import com.welnorix.footmesh.core.Names
import kotlinx.coroutines.launch

@Composable
fun MatchesScreen() {
    // The retry action runs loadMatchesModel in a coroutine tied to this composition, so it stops
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        TopBar(L("比赛列表"),
            subtitle = "${AppModel.currentDate.ifEmpty { AppModel.getDays().lastOrNull() ?: "" }} · ${L("已保存赛程")}")
        // Failed carries the message shown in the StateBox, and tapping its action reloads.
        when (val ph = AppModel.phase) {
            AppModel.Phase.Loading -> StateBox(loading = true)
            is AppModel.Phase.Failed -> StateBox(text = ph.message,
                action = { scope.launch { loadMatchesModel() } })
            AppModel.Phase.Ready -> Scoreboard()
        }
    }
}

/// The live state for one entry; a saved result stands in as the report only once it is ready.
private fun entry(m: J) = LiveLogic.state(
    m,
    live = J.Null,
    review = if (m["savedResult"]["state"].str == "ready")
        J.O(mapOf("result" to m["savedResult"])) else J.Null)

@Composable
private fun Scoreboard() {
    // An empty string means no day was picked explicitly; the effective day is resolved into date
    // below.
    var selectedDay by rememberSaveable { mutableStateOf("") }
    // These strings are compared directly with the phase that entry returns, except "all", which
    // matches everything.
    var tab by rememberSaveable { mutableStateOf("all") }
    var jczqOnly by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    // "all" is the sentinel for no league filter; any other value is a key produced by leagueKey.
    var league by rememberSaveable { mutableStateOf("all") }    // league_key
    var favsOnly by rememberSaveable { mutableStateOf(false) }
    // These four flags use plain remember, so menus and the filter panel close on recreation while
    // the saved filters survive.
    var filtersOpen by remember { mutableStateOf(false) }
    var showCancelled by remember { mutableStateOf(false) }
    var datePickerOpen by remember { mutableStateOf(false) }
    var leaguePickerOpen by remember { mutableStateOf(false) }

    // Falls back from league_key to the league name, then to an empty string. Entries with neither
    // field therefore share one empty key.
    fun leagueKey(m: J): String = m["league_key"].str ?: m["league"].str ?: ""

    // No explicit date, or one without content → the newest day with content.
    val days = AppModel.getDays()
    // If selectedDay is empty and currentDate is not in getDays, the last day in that list is
    // used, or an empty string when the list is empty.
    val date = selectedDay.ifEmpty { if (AppModel.currentDate in days) AppModel.currentDate else (days.lastOrNull() ?: "") }

    // Entries without a live score pick up a finished, ready review as their saved result.
    val saved = AppModel.index["reviews"].array
    // The review search runs only for entries whose scoreUpdatedAt is null. The first review with
    // the same match id, result state "ready" and status FT, AET or PEN wins. For example, a
    // review for id "7" with status "HT" is skipped.
    val rawDayEntries = AppModel.entries(date).map { m ->
        val review = if (m["scoreUpdatedAt"].isNull) saved.firstOrNull { r ->
            r["match"]["id"].str == m["id"].str &&
                r["result"]["state"].str == "ready" &&
                setOf("FT", "AET", "PEN").contains(r["result"]["status"].str ?: "")
        } else null
        // The attached savedResult is what entry later passes to LiveLogic.state as the review
        // once its state is ready.
        if (review != null) m.with("savedResult", review["result"]) else m
    }

    // one key→name pair per competition, taken before any filter
    val compByKey = rawDayEntries.distinctBy { leagueKey(it) }.map { leagueKey(it) to Names.competition(it) }

    // every filter is additive, then the Matches/Cancelled split
    val dayEntries = rawDayEntries.filter { m ->
        (!jczqOnly || m["is_jczq"] == J.B(true)) &&
            (league == "all" || leagueKey(m) == league) &&
            (!favsOnly || Library.isFavorite(m["id"].str ?: "")) &&
            (tab == "all" || entry(m).phase == tab) &&
            (query.isEmpty() || run {
                // listOfNotNull drops fields that are absent. The raw and display names are joined
                // and lower-cased, so the query "ars" matches "Arsenal". The query is not trimmed,
                // so spaces count.
                val hay = listOfNotNull(
                    m["home"].str, m["away"].str, m["league"].str,
                    m["searchNames"].str, Names.team(m, "home"), Names.team(m, "away"),
                    Names.competition(m),
                ).joinToString(" ").lowercase()
                hay.contains(query.lowercase())
            })
    }
    // Cancelled entries are still part of dayEntries, so they count when the code checks whether
    // the filtered day is empty.
    val cancelled = dayEntries.filter { setOf("PST", "CANC").contains(entry(it).status) }
    // Removal is by equality against the cancelled set, leaving every other filtered entry in its
    // original order.
    val liveRows = dayEntries - cancelled.toSet()
    // how many of league / search / favourites are active
    val activeFilters = (if (league != "all") 1 else 0) + (if (query.isNotEmpty()) 1 else 0) +
        (if (favsOnly) 1 else 0)

    LazyColumn {
        item {
            // Each pair is a phase key and its Chinese label; choosing a tab just stores the key.
            DetailTabs(listOf("all" to "全部状态", "live" to "进行中", "upcoming" to "未开赛",
                "finished" to "完场", "changed" to "赛程变更"), tab) {
                tab = it
            }
        }
        item {
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(L("比赛日期"), fontSize = 13.sp, color = C.ink)
                Box(Modifier.weight(1f)) {
                    Text(date, modifier = Modifier.clickable { datePickerOpen = true }, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold, color = C.ink)
                    DropdownMenu(expanded = datePickerOpen,
                        onDismissRequest = { datePickerOpen = false }) {
                        // The menu lists catalog keys sorted as strings in descending order.
                        // Picking a day clears the league, because a key from the old day may not
                        // exist on the new one.
                        for (d in AppModel.index["catalogs"].obj.keys.sortedDescending()) DropdownMenuItem(
                            text = {
                                Text(d + (if (d == AppModel.currentDate) " · " + L("当前比赛日") else ""))
                            },
                            onClick = {
                                selectedDay = d; league = "all"; datePickerOpen = false
                            })
                    }
                }
                // The zone label is plain text with an arrow and has no click handler.
                Text(Dates.zoneLabel + " ▾", fontSize = 12.sp, color = C.muted)
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(C.hairline))
        }
        item {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The whole header row toggles the filter panel. It shows the active-filter count
                // when there is one, otherwise a hint.
                Row(Modifier.fillMaxWidth().clickable { filtersOpen = !filtersOpen },
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(L("比赛筛选"), modifier = Modifier.weight(1f), fontSize = 13.sp, color = C.ink)
                    Text((if (activeFilters > 0) "$activeFilters${L("项已选")}" else L("联赛、搜索、关注")) + " ▾",
                        fontSize = 12.sp, color = C.muted)
                }
                if (filtersOpen) {
                    OutlinedTextField(
                        value = query, onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(L("队名 / 简称 / 联赛")) },
                        singleLine = true,
                    )
                    Box {
                        OutlinedButton(onClick = { leaguePickerOpen = true }) {
                            // If no entry of the day carries the selected key, the raw key itself
                            // is shown as the label.
                            val lbl = if (league != "all")
                                compByKey.firstOrNull { it.first == league }?.second ?: league
                            else L("全部已保存联赛")
                            Text(lbl)
                        }
                        DropdownMenu(expanded = leaguePickerOpen,
                            onDismissRequest = { leaguePickerOpen = false }) {
                            DropdownMenuItem(text = { Text(L("全部已保存联赛")) }, onClick = {
                                league = "all"; leaguePickerOpen = false
                            })
                            // One menu item per competition key of the day, in the order the
                            // competitions first appear.
                            for ((k, name) in compByKey) DropdownMenuItem(
                                text = { Text(name) },
                                onClick = { league = k; leaguePickerOpen = false })
                        }
                    }
                    // Tapping the row flips favsOnly; the icon and text colour follow the flag.
                    Row(Modifier.clickable { favsOnly = !favsOnly },
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(if (favsOnly) Icons.Filled.Star else Icons.Outlined.StarOutline,
                            contentDescription = null,
                            tint = if (favsOnly) C.primary else C.ink)
                        Spacer(Modifier.width(6.dp))
                        Text(L("仅看我的关注"), color = if (favsOnly) C.primary else C.ink)
                    }
                }
            }
        }
        // A missing catalog means the schedule is not loaded, which is not the same as "no matches".
        if (AppModel.index["catalogs"][date].isNull) {
            // The date is shown under the message so it is clear which day has no catalog.
            item { StateBox(text = L("这个比赛日尚未载入资料") + "\n$date") }
        } else if (dayEntries.isEmpty()) {
            item {
                Column(Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(L("当前筛选没有比赛"), fontWeight = FontWeight.SemiBold, color = C.ink)
                    Text(date, fontSize = 12.sp, color = C.muted)
                    Button(onClick = {
                        query = ""; favsOnly = false; tab = "all"; league = "all"; jczqOnly = false
                    }) {
                        Text(L("清除筛选"))
                    }
                }
            }
        } else {
            item {
                // The "changed" tab shows all filtered entries, including cancelled ones. Other
                // tabs show liveRows here and cancelled entries in a collapsible section below.
                val list = if (tab == "changed") dayEntries else liveRows
                Row(Modifier.fillMaxWidth().background(C.band)
                    .heightIn(min = 40.dp).padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("${list.size}${L("场比赛")}", modifier = Modifier.weight(1f),
                        fontSize = 12.sp, color = C.muted)
                    // The capture time comes from the catalog of the shown day, not from any
                    // single entry.
                    Text("${L("赛程保存于")} ${Dates.dateTime(AppModel.index["catalogs"][date]["capturedAt"].str)}",
                        fontSize = 12.sp, color = C.muted)
                }
            }
            // The list is the same one counted in the band above, so the count and the rows agree.
            // Rows are keyed by match id so they keep their identity when the filters change.
            items(if (tab == "changed") dayEntries else liveRows, key = { it["id"].str ?: "" }) { ScoreRow(it) }
            // The collapsible section is skipped on "changed" because those entries are already in
            // the main list.
            if (cancelled.isNotEmpty() && tab != "changed") {
                item {
                    TextButton(onClick = { showCancelled = !showCancelled }) {
                        Text("${L("延期或取消")} · ${cancelled.size}${L("场")}")
                    }
                }
                // The "d" prefix puts these keys in a separate space from the keys of the rows
                // above.
                if (showCancelled) items(cancelled, key = { "d" + (it["id"].str ?: "") }) {
                    ScoreRow(it)
                }
            }
        }
    }
}

@Composable
fun ScoreRow(m: J) {
    val nav = LocalNav.current
    // Each row computes its own state from the entry, including any savedResult attached by
    // Scoreboard.
    val st = entry(m)
    val id = m["id"].str ?: ""
    val sh = st.score["home"].int; val sa = st.score["away"].int
    // Both scores present gives "2 : 1". An upcoming match without a score shows "VS". Any other
    // gap, such as a finished match missing one side, shows a dash.
    val scoreText = when {
        sh != null && sa != null -> "$sh : $sa"
        st.phase == "upcoming" -> "VS"
        else -> "—"
    }
    Row(Modifier.fillMaxWidth().background(Color.White)
        .padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only the left column opens the match, so tapping the star at the end of the row does not
        // navigate.
        Column(Modifier.weight(1f).clickable {
            nav.openMatch(id, "data")
        }, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Names.competition(m), modifier = Modifier.weight(1f), fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold, color = Color(0xFF2F5E8E), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(Dates.dateTime(m["kickoff"].str), fontSize = 12.sp,
                    color = C.muted)
                // The clock is appended only when non-null. The colour is live or warn for those
                // phases and muted for all others.
                Text(L(st.label) + (st.clock?.let { " $it" } ?: ""), modifier = Modifier.weight(1f),
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    color = when (st.phase) {
                        "live" -> C.live
                        "changed" -> C.warn
                        else -> C.muted
                    },
                    textAlign = TextAlign.End)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The home side is aligned to the end so its name sits next to the score. A weight
                // without fill lets long names shrink and end in an ellipsis.
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(Names.team(m, "home"), modifier = Modifier.weight(1f, fill = false), fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold, color = C.ink, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, textAlign = TextAlign.End)
                    Crest(m["home_logo"].str, 22.dp)
                }
                // A fixed 48dp width keeps both team columns aligned across rows. Larger, darker
                // text is used only when a real score exists.
                Text(scoreText, modifier = Modifier.width(48.dp),
                    fontSize = if (sh != null && sa != null) 16.sp else 13.sp,
                    fontWeight = FontWeight.Bold, color = if (sh != null && sa != null) C.ink else C.faint,
                    textAlign = TextAlign.Center)
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Crest(m["away_logo"].str, 22.dp)
                    Text(Names.team(m, "away"), modifier = Modifier.weight(1f, fill = false), fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold, color = C.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // The PRO badge appears whenever readableProRoles is a non-empty array.
            if (m["contentAvailability"]["readableProRoles"].array.isNotEmpty()) {
                Text("PRO",
                    modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(C.proSelected)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                    color = C.proAccent)
            }
        }
        // Toggling by id reads and writes the same favourite state that the favourites filter in
        // Scoreboard uses.
        IconButton(onClick = { Library.toggle(id) }) {
            Icon(if (Library.isFavorite(id)) Icons.Filled.Star else Icons.Outlined.StarOutline,
                contentDescription = L("关注本场"),
                tint = if (Library.isFavorite(id)) Color(0xFFE0A100) else C.faint)
        }
    }
}
