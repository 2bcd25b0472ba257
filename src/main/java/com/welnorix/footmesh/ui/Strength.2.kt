package com.welnorix.footmesh.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.core.L

private val awayInk = Color(4290800158L)

// Body of one strength card: header rows, metric list, notes, recent form chips and meeting history.
@Composable
private fun ColumnScope.strengthCardContent(
    dimension: Dimension,
    s: String,
    model: StrengthModel,
    index: Int,
    state: MutableState<Int>,
    list: List<String>,
    state1: MutableState<String>
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // One-based, zero-padded position: index 0 shows "01", index 11 shows "12".
        Text(
            text = "%02d".format(index + 1),
            color = C.primary,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold
        )
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = L(dimension.title),
                color = C.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The "form" subtitle reads model.recent[0] and model.recent[1], so recent must hold
            // at least two lists; the first is counted under "主" and the second under "客".
            val s3 = if (s == "form")
                L("最新近") + recentCount(state) + L("场") + " · " + L("主") + model.recent[0].size + " / " +
                    L("客") + model.recent[1].size + L("场")
            else L(dimension.subtitle)
            Text(
                text = s3,
                color = C.muted,
                fontSize = 12.sp
            )
        }
    }
    Text(
        text = L(dimension.meaning),
        color = C.muted,
        fontSize = 12.sp
    )
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // list needs at least two entries; the weighted first label takes the spare width and
        // pushes list[1] to the right edge.
        Text(
            text = list[0],
            modifier = Modifier.weight(1f),
            color = C.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = list[1],
            color = awayInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    if (s != "squad") {
        // Hides the "近期走势积分" metric and any metric whose values are all null. Headers below are
        // judged against this filtered list, so hidden metrics never split a section.
        val metrics = dimension.metrics.filter { measure ->
            measure.label != "近期走势积分" && measure.values.any { it != null }
        }
        metrics.forEachIndexed { index2, measure ->
            val section = measure.section
            if (section != null) {
                val previous = metrics.getOrNull(index2 - 1)
                // A header is drawn only where the section changes from the previous visible
                // metric; the first metric has no previous one, so a non-null section always gets
                // a header.
                if (section != previous?.section) {
                    Text(
                        text = L(section),
                        modifier = Modifier.padding(top = 4.dp),
                        color = C.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            val s7 = selectedLabel(state1)
            // Tapping the label that is already selected clears the selection to ""; tapping any
            // other label selects it.
            val function = remember {
                { value: String ->
                    setSelectedLabel(state1, if (selectedLabel(state1) == value) "" else value)
                }
            }
            MeasureRow(measure, model, s7, function)
        }
        // This tests the unfiltered dimension.metrics, so a value held only by the excluded label
        // still suppresses the note.
        if (dimension.metrics.none { measure -> measure.values.any { it != null } }) {
            Note("此范围暂无可比原值。")
        }
    } else {
        // The "squad" card lists every metric, including all-null ones, and draws no section
        // headers.
        for (measure in dimension.metrics) {
            val s7 = selectedLabel(state1)
            val function = remember {
                { value: String ->
                    setSelectedLabel(state1, if (selectedLabel(state1) == value) "" else value)
                }
            }
            MeasureRow(measure, model, s7, function)
        }
    }
    for (s7 in dimension.notes) {
        Note(s7)
    }
    if (s == "form") {
        Text(
            text = L("最近比赛走势 · 最近在左"),
            color = C.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        for (nextInt in 0..1) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                for (j in model.recent[nextInt]) {
                    // Exactly 3.0 points is a win and 1.0 a draw; any other value, including 0.0,
                    // shows as a loss.
                    val points = StrengthModel.points(j)
                    val chipText = L((if (points == 3.0) "胜" else if (points == 1.0) "平" else "负"))
                    Text(
                        text = chipText,
                        modifier = Modifier
                            .size(22.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background((if (points == 3.0) C.up else if (points == 1.0) C.faint else C.down)).wrapContentHeight(),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
    if (s in setOf("form", "attack", "defence")) {
        // Keyed on s, so the expanded flag resets to collapsed when the card's dimension changes;
        // the toggle is rebuilt for each new state.
        val state2 = remember(s) { mutableStateOf(false) }
        val function = remember(state2) {
            { setExpanded(state2, !isExpanded(state2)) }
        }
        TextButton(
            onClick = function,
            contentPadding = PaddingValues(0.dp)
        ) {
            Text(L(if (s == "form") "展开两队逐场记录" else "展开对应比赛与比分") + (if (isExpanded(state2)) " ▴" else " ▾"))
        }
        if (isExpanded(state2)) {
            HistoryTable(model.recent)
        }
    }
    if (s == "history") {
        Text(
            text = L("交锋记录 · 近24个月"),
            color = C.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        for (j in model.meetings) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Keeps at most the first 10 characters; a missing date shows empty.
                    val str = j.get("date").getStr() ?: ""
                    Text(
                        text = str.take(10),
                        color = C.ink,
                        fontSize = 12.sp
                    )
                    val str1 = j.get("competition").getStr() ?: ""
                    // Meetings not found in recentMeetings (by equality) are tagged "较早背景".
                    val s9 = str1 + (if (model.recentMeetings.contains(j)) "" else " · " + L("较早背景"))
                    Text(
                        text = s9,
                        color = C.muted,
                        fontSize = 10.sp,
                        maxLines = 1
                    )
                }
                Text(
                    text = j.get("historical_home").getStr() ?: "",
                    color = C.ink,
                    fontSize = 12.sp
                )
                // Missing scores display as 0.
                val homeScore = j.get("historical_home_score").getInt() ?: 0
                val awayScore = j.get("historical_away_score").getInt() ?: 0
                Text(
                    text = " $homeScore : $awayScore ",
                    color = C.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = j.get("historical_away").getStr() ?: "",
                    color = C.ink,
                    fontSize = 12.sp
                )
            }
        }
        if (model.meetings.isEmpty()) {
            Note("没有可核实的双方正式交锋记录，不能据此判断历史优势。")
        }
    }
}
