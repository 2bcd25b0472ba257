/*
 * Renders a filterable, paged list of match reviews and a detail screen for a single review.
 * ReviewsScreen holds the day filter, play filter, page size and date-menu state, asks ReviewLogic
 * for the matching groups, and hands everything to reviewsScreenContent, which adds the list rows.
 * Each group becomes a ReviewCard that loads its review resource on the IO dispatcher, keeps it
 * only when it matches the card's match and tier, and opens the detail route built by reviewKey.
 * ReviewDetailScreen decodes that key back into URL, revision and starting play, loads the detail
 * on IO and renders header, play tabs, goal timeline, probabilities and reasoning. The reviewKey
 * format and the split in ReviewDetailScreen must keep the same field order.
 */
package com.welnorix.footmesh.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.welnorix.footmesh.LocalNav
import com.welnorix.footmesh.core.AppModel
import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.openMatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Joins the three parts with newlines and percent-encodes the result, so it can travel as one
 * route segment; ReviewDetailScreen decodes it and splits on newline in the same order. For
 * example, url "u", revision "r1" and play "goals" encode to "u%0Ar1%0Agoals". No part may itself
 * contain a newline, or the split shifts the later fields.
 */
fun reviewKey(url: String, revision: String, play: String): String =
    Uri.encode("$url\n$revision\n$play")

/**
 * Owns all list state and passes it down as values plus setter lambdas, so the content builder
 * stays stateless and every change recomposes from here.
 */
@Composable
fun ReviewsScreen() {
    // "all" means no day restriction; any other value is a reviewDay string picked from the menu.
    var dayFilter by remember { mutableStateOf("all") }
    // One of the keys "all", "result", "handicap" or "goals" offered by the segmented control; it
    // is also passed to each card as the play to show.
    var resultFilter by remember { mutableStateOf("all") }
    // Starts again at 6 whenever either filter changes
    var visibleCount by remember(dayFilter, resultFilter) { mutableStateOf(6) }
    // Whether the date dropdown is open; kept here because the menu lives inside a lazy item that
    // only receives values.
    var expanded by remember { mutableStateOf(false) }
    // Read on every recomposition, so the list, day menu and counts follow whatever AppModel.index
    // currently holds.
    val reviews = AppModel.index["reviews"].array
    // Distinct reviewDay values, with records lacking one dropped, sorted descending as strings;
    // this order is the order of the dropdown entries.
    val days = reviews.mapNotNull { item -> item["reviewDay"].str }.toSet().sortedDescending()
    // Recomputed on each recomposition from the raw records and both filters; it drives the
    // date-row count, the empty state, the cards and the show-more button.
    val filteredGroups = ReviewLogic.groups(reviews, dayFilter, resultFilter)
    Column(Modifier.fillMaxSize()) {
        TopBar(L("复盘"))
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The LazyColumn receiver is passed in as listScope so a plain function can add items
            // to it.
            reviewsScreenContent(
                reviews = reviews,
                days = days,
                filteredGroups = filteredGroups,
                dayFilter = dayFilter,
                resultFilter = resultFilter,
                visibleCount = visibleCount,
                expanded = expanded,
                onResultFilterChange = { resultFilter = it },
                onDayFilterChange = { dayFilter = it },
                onVisibleCountChange = { visibleCount = it },
                onExpandedChange = { expanded = it },
                listScope = this,
            )
        }
    }
}

/**
 * Adds the review screen's rows to the caller's lazy list in a fixed order: header, date filter,
 * kind selector, then either the empty state or the cards, and finally the show-more
 * button.
 */
private fun reviewsScreenContent(
    reviews: List<J>,
    days: List<String>,
    filteredGroups: List<ReviewLogic.Group>,
    dayFilter: String,
    resultFilter: String,
    visibleCount: Int,
    expanded: Boolean,
    onResultFilterChange: (String) -> Unit,
    onDayFilterChange: (String) -> Unit,
    onVisibleCountChange: (Int) -> Unit,
    onExpandedChange: (Boolean) -> Unit,
    listScope: LazyListScope,
) {
    // The summary line counts groups with both filters at "all", so it shows totals, not the
    // filtered count. Groups and raw records are counted separately because one group can hold
    // several records.
    listScope.item {
                Text(L("赛后回看"), color = C.muted, fontSize = 12.sp)
                Text(L("比赛复盘"), color = C.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("${ReviewLogic.groups(reviews, "all", "all").size}${L("场复盘")} · ${reviews.size}${L("份赛前记录")}", color = C.muted, fontSize = 12.sp)
            }
            // Adds a single row holding the date menu and the filtered group count.
            listScope.DateFilterItem(filteredGroups, dayFilter, onDayFilterChange, expanded, onExpandedChange, days)
            listScope.item {
                // Each pair is a filter key and its label; the chosen key goes back through
                // onResultFilterChange.
                Segmented(items = listOf("all" to "全部玩法", "result" to "胜平负", "handicap" to "让球", "goals" to "进球"), value = resultFilter, onChange = onResultFilterChange)
            }
    // The reset button clears the day and kind filters.
    if (filteredGroups.isEmpty()) {
                listScope.item {
                    Column(Modifier.fillMaxWidth().padding(vertical = 30.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(L("当前条件没有已保存复盘"), color = C.ink, fontWeight = FontWeight.SemiBold)
                        // Resetting both filters also resets visibleCount to 6, because that state
                        // is remembered with both filters as keys.
                        Button(onClick = { onDayFilterChange("all"); onResultFilterChange("all") }) { Text(L("清空筛选")) }
                    }
                }
            }
    // Key combines the group id with the stored revision.
    listScope.items(filteredGroups.take(visibleCount), key = { it.id + (it.primary["resource"]["revision"].str.orEmpty()) }) { group ->
                ReviewCard(group, resultFilter)
            }
    // The button only appears while groups remain hidden. With 14 groups: 6 visible shows "8
    // more", a tap moves to 12 and shows 2 more, and the next tap reaches 18, which hides the
    // button.
    if (filteredGroups.size > visibleCount) {
                listScope.item {
                    TextButton(onClick = { onVisibleCountChange(visibleCount + 6) }, modifier = Modifier.fillMaxWidth()) {
                        Text("${L("查看更多复盘")} · ${L("还有")}${filteredGroups.size - visibleCount}${L("场")}")
                    }
                }
            }
}

/**
 * An extension on LazyListScope, not a composable, so calling it adds exactly one item to the
 * list. The chip label is the raw date or the all-dates text, and the trailing count is the size
 * of shown.
 */
private fun LazyListScope.DateFilterItem(
    shown: List<ReviewLogic.Group>,
    dateFilter: String,
    onDateFilterChange: (String) -> Unit,
    menuExpanded: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    dates: List<String>,
) {
    // The chip and its menu share a Box so the DropdownMenu anchors under the chip.
    item {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box {
                // selected is always false here; a tap only opens the menu.
                Chip(
                    text = if (dateFilter == "all") "全部日期" else dateFilter,
                    selected = false,
                    onClick = { onMenuExpandedChange(true) },
                )
                // Dismissing or choosing any entry writes false back through onMenuExpandedChange,
                // since the open state belongs to the caller.
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { onMenuExpandedChange(false) }) {
                    DropdownMenuItem(
                        text = { Text(L("全部日期")) },
                        onClick = { onDateFilterChange("all"); onMenuExpandedChange(false) },
                    )
                    // One entry per date in the given order; choosing one sets the filter to that
                    // exact string.
                    dates.forEach { date ->
                        DropdownMenuItem(
                            text = { Text(date) },
                            onClick = { onDateFilterChange(date); onMenuExpandedChange(false) },
                        )
                    }
                }
            }
            // The weighted spacer pushes the count to the row's far end.
            Spacer(Modifier.weight(1f))
            Text(text = "${shown.size}${L("场")}", fontSize = 12.sp, color = C.muted)
        }
    }
}

/**
 * A labelled row of six chips: index 0 is the "all" chip and 1 to 5 are star chips. The chip whose
 * index equals index is drawn selected, and a tap reports that chip's index through onTap.
 */
@Composable
private fun FilterRow(label: String, index: Int, onTap: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The fixed 20dp width keeps the chips aligned when several rows are stacked.
        Text(
            text = label,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            color = C.muted,
            modifier = Modifier.width(20.dp),
        )
        Chip(text = L("全部"), selected = index == 0, onClick = { onTap(0) })
        for (i in 1..5) {
            Chip(text = "$i★", selected = index == i, onClick = { onTap(i) })
        }
    }
}

/**
 * Shows a group through its primary record and collects the tiers of records that hold judgments.
 * The detail key is built from the primary record's resource URL and revision, each "" when
 * missing, plus the play filter.
 */
@Composable
internal fun ReviewCard(group: ReviewLogic.Group, play: String) {
    // The controller is read from LocalNav here and passed down, so the private card does no
    // composition-local lookup.
    val nav = LocalNav.current
    val record = group.primary
    val match = record["match"]
    // Tiers of the records that carry judgment keys.
    val recordTiers = group.records.filter { it["judgmentKeys"].array.isNotEmpty() }.mapNotNull { it["tier"].str }.toSet()
    ReviewCard(reviewKey(record["resource"]["url"].str ?: "", record["resource"]["revision"].str ?: "", play), play, record, match, recordTiers, nav)
}

/**
 * A card for one review record: the match line, the headline, the pre-match judgment
 * next to the final score, the verdict chips and a row that opens the full review.
 */
@Composable
private fun ReviewCard(
    key: String,
    play: String,
    record: J,
    match: J,
    tiers: Set<String>,
    controller: NavHostController,
) {
    // Parsed review, set only after a load whose match id and tier agree with this card's record.
    var detail by remember { mutableStateOf<J?>(null) }
    // Together with detail, this picks the headline. When both are unset the load is still
    // running; when failed is true the load gave nothing usable.
    var failed by remember { mutableStateOf(false) }
    // Bumping this counter is the only way the retry button reruns the load effect.
    var retries by remember { mutableStateOf(0) }
    // Reruns when the key, the play or the retry count changes; the earlier run is cancelled. The
    // resource is read on the IO dispatcher so composition is not blocked.
    LaunchedEffect(key, play, retries) {
        val d = withContext(Dispatchers.IO) { loadReviewResource(record) }
        // Only accept a result matching the ref's match and tier.
        val matches = d != null && d["match"]["id"].str == match["id"].str &&
            d["tier"].str == record["tier"].str
        // A null or mismatched result clears detail, so an earlier good load is not kept after a
        // failed rerun.
        detail = if (matches) d else null
        // Set from detail and not from d, so a mismatch counts as a failure just like a missing
        // resource.
        failed = detail == null
    }
    // Derived for the current play on each recomposition; it stays null until detail is set.
    val info = detail?.let { ReviewLogic.info(it, play) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Row {
            // A missing reviewDay is passed to Dates.dayLabel as "".
            Text(
                (match.get("league").str ?: "") + " \u00b7 " + Dates.dayLabel(record.get("reviewDay").str ?: ""),
                modifier = Modifier.weight(1f),
                color = C.muted,
                fontSize = 11.sp,
            )
            Text(
                (match.get("home").str ?: "") + " \u2014 " + (match.get("away").str ?: ""),
                color = C.muted,
                fontSize = 11.sp,
            )
        }
        // Without a parsed review, show whether loading failed or is still running.
        Text(
            L(info?.headline ?: if (failed) "这份复盘暂时未能读取" else "正在核对原判断与赛果…"),
            color = C.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Both checks are needed: detail is a delegated state variable, so the compiler cannot
        // smart-cast it, and the !! reads below depend on this guard.
        if (info != null && detail != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text(L("赛前判断"), color = C.muted, fontSize = 10.sp)
                    Text(
                        L(info.judgment?.get("selection")?.str ?: "待补齐"),
                        color = C.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Text("\u2192", color = C.faint)
                Column {
                    Text(L("最终比分"), color = C.muted, fontSize = 10.sp)
                    // Holds an Int, or an em dash when the score is missing, so the text still
                    // renders as "— : —".
                    val home = detail!!.get("result").get("score").get("home").int ?: "\u2014"
                    val away = detail!!.get("result").get("score").get("away").int ?: "\u2014"
                    Text(
                        "$home : $away",
                        color = C.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.weight(1f))
                // Any tier other than "pro", including a missing one, gets the basic label.
                if (record.get("tier").str == "pro") {
                    ProBadge()
                } else {
                    Text(
                        L("基础 AI"),
                        color = C.primary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // Draws nothing when the info has no verdicts.
            VerdictChips(info.verdicts)
            Text(L(info.explanation), color = C.muted, fontSize = 14.sp)
        }
        // Clearing failed before the bump brings back the loading headline until the rerun
        // finishes.
        if (failed) {
            TextButton(onClick = {
                failed = false
                retries = retries + 1
            }) {
                Text(L("重试"))
            }
        }
        // The whole bottom row is the tap target for opening the detail screen.
        Row(
            modifier = Modifier.fillMaxWidth().clickable {
                val url = record.get("resource").get("url").str ?: ""
                val revision = record.get("resource").get("revision").str ?: ""
                // Prefer the judgment's own play; "all" falls back to the result play.
                val target = info?.judgment?.get("key")?.str ?: if (play == "all") "result" else play
                // Uses the same key format that ReviewDetailScreen decodes, with the chosen play
                // as the third part so the detail opens on that tab.
                controller.navigate("review/" + reviewKey(url, revision, target))
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Checked in order: both tiers, then pro alone, then basic alone. Otherwise no record
            // in the group carried judgment keys.
            Text(
                L(
                    when {
                        "ai" in tiers && "pro" in tiers -> "含基础与Pro复盘"
                        "pro" in tiers -> "含Pro复盘"
                        "ai" in tiers -> "含基础复盘"
                        else -> "赛前记录待补"
                    }
                ),
                modifier = Modifier.weight(1f),
                color = C.muted,
                fontSize = 12.sp,
            )
            Text(
                L("查看复盘") + " \u2192",
                color = C.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// Lays out one row of tinted verdict chips; draws nothing for an empty list.
@Composable
fun VerdictChips(v: List<ReviewLogic.Verdict>) {
    // Returning early avoids an empty Row that would still take spacing in the parent column.
    if (v.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        for (verdict in v) {
            // A pill whose background is the verdict's tone at 8% alpha; the label below uses the
            // same tone at full strength.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(ReviewLogic.tone(verdict.tone).copy(alpha = 0.08f))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top,
            ) {
                // Uses the play's name when ReviewLogic.playNames has one, and the raw key
                // otherwise.
                Text(L(ReviewLogic.playNames[verdict.key] ?: verdict.key), color = C.muted, fontSize = 12.sp)
                Text(L(verdict.label), color = ReviewLogic.tone(verdict.tone), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Opens from a key built by reviewKey. It loads the review once per key, then shows the header
 * card, tabs for each judged play, the goal timeline, pre-match probabilities for non-pro tiers,
 * the reasoning text and a link to the match.
 */
@Composable
fun ReviewDetailScreen(key: String) {
    // key 按行拆分：url、rev、初始维度
    val parts = Uri.decode(key).split("\n")
    // Missing parts fall back to "", so a short or empty key still reaches the loader.
    val url = parts.getOrElse(0) { "" }
    val rev = parts.getOrElse(1) { "" }
    // Remembered without a key, so it starts from the decoded play and then follows only the
    // user's tab taps.
    var tab by remember { mutableStateOf(parts.getOrElse(2) { "result" }) }
    var data by remember { mutableStateOf<J?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val nav = LocalNav.current

    // Keyed on the encoded key, so it reloads only when a different review is opened. An exception
    // stores its message, or a fallback text when the message is null, and data stays null.
    LaunchedEffect(key) {
        try { data = withContext(Dispatchers.IO) { loadReviewDetail(url, rev) } }
        catch (ex: Exception) { error = ex.message ?: L("这份复盘暂时未能读取") }
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(L("比赛复盘"), true)

        val loaded = data
        // Checked in order: loaded data wins over an error, and with neither the loading state is
        // shown.
        when {
            loaded != null -> {
                val match = loaded["match"]
                val score = loaded["result"]["score"]
                // Recomputed for the selected tab, so switching tabs updates the headline,
                // explanation, verdicts, events and reasoning together.
                val info = ReviewLogic.info(loaded, tab)
                // 只有用户实际选过的维度才进入横向切换。
                val judgedTabs = loaded["judgments"].array
                    .filter { !it["selection"].str.isNullOrEmpty() }
                    .mapNotNull { it["key"].str }

                Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The pro flag on the card follows the loaded tier.
                    Card(pro = loaded["tier"].str == "pro") {
                        ReviewHeader(loaded, match, score)
                    }
                    // With one judged play or none the selector is hidden and the tab stays at the
                    // value decoded from the key.
                    if (judgedTabs.size > 1) {
                        Segmented(
                            judgedTabs.map {
                                // Plays without an entry in the map are labelled by their raw key.
                                it to (mapOf("result" to "胜平负", "handicap" to "让球", "goals" to "进球数")[it] ?: it)
                            },
                            tab,
                            { tab = it },
                        )
                    }

                    Text(L(info.headline), color = C.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    Text(L(info.explanation), color = C.ink, fontSize = 14.sp)
                    VerdictChips(info.verdicts)

                    // The timeline card appears only when ReviewLogic.info returned events for
                    // this tab.
                    if (info.events.isNotEmpty()) {
                        Card {
                            Text(L("比赛转折"), color = C.ink, fontWeight = FontWeight.SemiBold)
                            info.events.forEach { ev ->
                                val isPivot = ev.e["index"].int == info.pivot
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Text("${ev.e["minute_label"].str ?: ""}′", color = C.muted,
                                        modifier = Modifier.width(40.dp), fontSize = 14.sp)
                                    Column {
                                        // 比分取自 score.home/away，结果方向取自 before/after。
                                        val homeScore = ev.e["score"]["home"].int ?: 0
                                        val awayScore = ev.e["score"]["away"].int ?: 0
                                        // The event's side string is used as a field name on the
                                        // match to find the team name; a missing side looks up "".
                                        val scoringTeam = match[ev.e["side"].str ?: ""].str ?: ""
                                        val scorer = ev.e["player"]["name"].str ?: ""
                                        // Only the exact detail strings "Own Goal" and "Penalty"
                                        // add a suffix; any other detail adds nothing.
                                        val own = if (ev.e["detail"].str == "Own Goal") " " + L("乌龙") else ""
                                        val pen = if (ev.e["detail"].str == "Penalty") " " + L("点球") else ""
                                        Text(
                                            "$homeScore:$awayScore  $scoringTeam  $scorer$own$pen",
                                            color = C.ink, fontSize = 14.sp,
                                        )
                                        // The pivot tag outranks a lead change, and any other goal
                                        // gets the plain tag.
                                        val tag = when {
                                            isPivot -> "关键比分节点"
                                            ev.leadChanged -> "领先状态改变"
                                            else -> "进球"
                                        }
                                        Text(
                                            "${L(tag)} · ${L(ev.before)} → ${L(ev.after)}",
                                            color = if (isPivot) C.primary else C.muted,
                                            fontSize = 12.sp,
                                        )
                                    }
                                }
                            }
                            Text(
                                L("中途比分仅用于解释判断如何变化，不表示提前结算，也不表示模型当时已更新。"),
                                color = C.faint, fontSize = 12.sp,
                            )
                        }
                    }

                    // Shown only for non-pro tiers that carry a non-empty probability object.
                    if (loaded["tier"].str != "pro" && !loaded["probability"].obj.isEmpty()) {
                        Card {
                            Text(L("模型当时给出了什么？"), color = C.ink, fontWeight = FontWeight.SemiBold)
                            val h = loaded["probability"]["homeWin"].num
                            val d = loaded["probability"]["draw"].num
                            val a = loaded["probability"]["awayWin"].num
                            // Drawn only when all three probabilities exist, scaled to percent;
                            // 0.45, 0.30 and 0.25 become 45, 30 and 25.
                            if (h != null && d != null && a != null) ProbabilityBar(listOf(h * 100, d * 100, a * 100))
                            // Here a missing final score shows as 0, unlike the header, which
                            // shows an em dash.
                            Text(
                                "${L("最可能比分")} ${loaded["probability"]["mostLikelyScore"].str ?: L("未提供")} → ${L("实际")} ${score["home"].int ?: 0}:${score["away"].int ?: 0}",
                                color = C.ink, fontSize = 14.sp,
                            )
                            Text(
                                L("赛前概率，不是赛中变化；一次结果不能检验概率是否长期准确。"),
                                color = C.faint, fontSize = 12.sp,
                            )
                        }
                    }

                    // 推演原文优先使用判断自己的留底；没有时回退到赛前推演。
                    val reasoning = info.judgment?.get("reasoning")?.str
                        ?: loaded["preReasoning"].str ?: ""
                    // The expand flag is remembered inside this branch, so it resets when the
                    // branch leaves and re-enters composition.
                    if (reasoning.isNotEmpty()) {
                        var expanded by remember { mutableStateOf(false) }
                        TextButton({ expanded = !expanded }, contentPadding = PaddingValues(0.dp)) {
                            Text(L("阅读该项判断的完整原文") + if (expanded) " ▴" else " ▾")
                        }
                        if (expanded) Text(reasoning, color = C.ink, fontSize = 14.sp)
                    }

                    // The extra caveat block is shown only for the pro tier.
                    if (loaded["tier"].str == "pro") {
                        Column {
                            Text(L("还不能证明"), color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(
                                L("控球或 xG 差异是否由特定战术、换人或伤情造成。现有证据能指出推演断在哪，不能代替完整录像解释。"),
                                color = C.muted, fontSize = 12.sp,
                            )
                        }
                    }
                    // Passes the match on to openMatchFrom, which reads the match id.
                    LinkRow(L("打开比赛"), onClick = { openMatchFrom(nav, match) })
                }
            }
            // The error text is either the exception's message or the fallback set in the load
            // effect.
            error != null -> StateBox(text = error)
            else -> StateBox(loading = true)
        }
    }
}

private fun reviewsSetFirstText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun reviewsSetSecondText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun reviewCardSetJson(state: MutableState<J>, j: J) {
    state.value = j
}

private fun detailSetKey(state: MutableState<String>, s: String) {
    state.value = s
}

private fun detailSetReview(state: MutableState<J>, j: J) {
    state.value = j
}

private fun detailSetTitle(state: MutableState<String>, s: String) {
    state.value = s
}

private fun detailKeyOf(state: MutableState<String>): String {
    return state.value
}

private fun detailReviewOf(state: MutableState<J>): J {
    return state.value
}

private fun detailTitleOf(state: MutableState<String>): String {
    return state.value
}

// Card header: league with tier badge, teams around the score, and the half-time score when both sides are known.
@Composable
private fun ColumnScope.ReviewHeader(review: J, match: J, score: J) {
    Row(verticalAlignment = Alignment.Top) {
        Text(match.get("league").str ?: "", color = C.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
        if (review.get("tier").str == "pro") ProBadge() else Text(L("基础 AI"), color = C.primary, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(match.get("home").str ?: "", color = C.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // A missing side shows an em dash rather than 0.
        Text(
            "${score.get("home").int ?: "—"} : ${score.get("away").int ?: "—"}",
            color = C.ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Text(match.get("away").str ?: "", color = C.ink, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
    }
    // The half-time line appears only when both sides are present as integers, so a partial
    // half-time score is hidden entirely.
    val h = review.get("result").get("halftime")
    if (h.get("home").int != null && h.get("away").int != null) {
        Text(
            "${L("半场")} ${h.get("home").int}:${h.get("away").int}",
            color = C.muted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

private fun flagOf(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * A missing match id is passed on as "".
 */
private fun openMatchFrom(controller: NavHostController, match: J) {
    controller.openMatch(match.get("id").str ?: "")
}
