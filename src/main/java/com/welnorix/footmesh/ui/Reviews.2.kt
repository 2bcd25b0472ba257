package com.welnorix.footmesh.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.core.L

/**
 * Adds the review screen's rows to the caller's lazy list in a fixed order: header, records
 * section, kind selector, then either the empty state or the cards, and finally the show-more
 * button.
 */
private fun reviewsListContent(
    groups: List<ReviewLogic.Group>,
    reviewRecords: List<PredictionRecord>,
    groupFilter: MutableState<String>,
    search: MutableState<String>,
    visibleCards: List<ReviewLogic.Group>,
    kindFilter: MutableState<String>,
    visibleCount: MutableState<Int>,
    listScope: LazyListScope,
) {
    listScope.item {
                Text(L("赛后回看"), color = C.Muted, fontSize = 12.sp)
                Text(L("比赛复盘"), color = C.Ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // The match count always uses the "all"/"all" filters, so the header shows the
                // total no matter which filters are active.
                Text("${ReviewLogic.groups(reviewRecords, "all", "all").size}${L("场复盘")} · ${reviewRecords.size}${L("份赛前记录")}", color = C.Muted, fontSize = 12.sp)
            }
            listScope.item {
                ReviewsRecordsSection(
                    groups,
                    groupFilter,
                    search,
                    visibleCards,
                )
            }
            listScope.item {
                Segmented(options = listOf("all" to "全部玩法", "result" to "胜平负", "handicap" to "让球", "goals" to "进球"), selected = kindFilter.value, onSelected = { kindFilter.value = it })
            }
    // The reset button clears the group and kind filters but leaves the search text as it is.
    if (groups.isEmpty()) {
                listScope.item {
                    Column(Modifier.fillMaxWidth().padding(vertical = 30.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(L("当前条件没有已保存复盘"), color = C.Ink, fontWeight = FontWeight.SemiBold)
                        Button(onClick = { groupFilter.value = "all"; kindFilter.value = "all" }) { Text("清空筛选") }
                    }
                }
            }
    // Key combines the group id with the stored revision.
    listScope.items(groups.take(visibleCount.value), key = { it.id + (it.primary["resource"]["revision"].str.orEmpty()) }) { group ->
                ReviewCard(group, kindFilter.value)
            }
    // Only the first visibleCount groups are shown. Each tap reveals six more, and the label shows
    // what is left, for example 14 groups with 6 visible reads 8.
    if (groups.size > visibleCount.value) {
                listScope.item {
                    TextButton(onClick = { visibleCount.value += 6 }, modifier = Modifier.fillMaxWidth()) {
                        Text("${L("查看更多复盘")} · ${L("还有")}${groups.size - visibleCount.value}${L("场")}")
                    }
                }
            }
}

@Composable
private fun ReviewCard(group: ReviewLogic.Group, kind: String) {
    val primary = group.primary
    val badges = ReviewLogic.compactBadges(group)
    Card(border = BorderStroke(1.dp, C.Ink.copy(alpha = 0.08f)), shape = MaterialTheme.shapes.medium, colors = CardDefaults.cardColors(ReviewCardBg), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // When status_short is missing the card shows "FT". The count shows how many
                    // records the group's history holds.
                    Text("${primary.string("status_short") ?: "FT"} · ${group.history.size}份历史", color = C.Blue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text("${primary.string("home_name").orEmpty()} vs ${primary.string("away_name").orEmpty()}", color = C.Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(ReviewLogic.reviewSummary(group, kind), color = C.Muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A missing score is shown as "-" rather than 0.
                    Text(primary.int("home_goals")?.toString() ?: "-", color = C.Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(primary.int("away_goals")?.toString() ?: "-", color = C.Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
            if (badges.isNotEmpty()) {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // At most three badges are shown. Badges starting with "+" use the muted
                    // style.
                    badges.take(3).forEach { Pill(it, muted = it.startsWith("+")) }
                }
            }
            // A null or empty warning shows no pill.
            if (!ReviewLogic.warning(group).isNullOrEmpty()) {
                Pill(L("只显示可保存证据"), muted = true)
            }
        }
    }
}

private val ReviewCardBg = Color(0x05090c)
