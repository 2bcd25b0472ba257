/*
 * Renders the strength comparison page for one match, building a StrengthModel from the page
 * inputs and drawing it as a radar, a collapsible comparison table, window and venue chips, and a
 * detail card for one dimension. StrengthPage owns all the UI state (selected dimension id,
 * recent-match window, venue filter, expanded measure label, table toggle) and passes the
 * MutableState objects down, so child composables write straight back into it. The model is
 * rebuilt only when its inputs, the window, the filter or the locale change, while dimension and
 * measure selection just re-resolve against the same model. Radar taps and table-row taps both go
 * through choose, which normalises the id and clears the open measure. The detail card renders one
 * MeasureRow per metric, and each row scales its bars and looks up per-match samples through
 * StrengthModel.
 */
package com.welnorix.footmesh.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.core.I18n
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.core.Names
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Fill colour for the away side in the radar legend, radar polygon and measure bars; awayInk below
 * is used for away-side text.
 */
internal val awayColor = Color(0xFFE49A73)
private val awayInk = Color(0xFFC06A1E)

/** 格式化对比数值：整数不带小数；其余保留 1 位，无值显「—」。 */
internal fun formatComparisonValue(v: Double?): String {
    if (v == null) return "—"
    return if (v == round(v)) v.toLong().toString() else String.format(Locale.US, "%.1f", v)
}

/** Strength 子页：雷达、基础数据对照、筛选与所选维度详情。 */
@Composable
fun StrengthPage(
    entry: J,
    view: J,
    base: J,
    statistics: J,
) {
    // Holds a dimension id, which may be a child id whose parent is the part before the first "-";
    // it is resolved against the model's dimensions below rather than trusted as is.
    val selected = remember { mutableStateOf("league") }
    // Size of the recent-match window, switched between 5 and 10 by the chips below; it is also
    // read inside the detail card's subtitle.
    val near = remember { mutableStateOf(10) }
    val filter = remember { mutableStateOf("all") }       // 筛选：all / match / home / away
    // Label of the measure whose per-match detail is open; the empty string means none, and choose
    // resets it whenever the dimension changes.
    val metric = remember { mutableStateOf("") }
    val expanded = remember { mutableStateOf(false) }     // 基础数据对照收起/展开

    // The keys decide when the model is rebuilt: a new window, filter or locale rebuilds it, but
    // changing the selected dimension or measure reuses it.
    val model = remember(view, base, statistics, near.value, filter.value, I18n.locale) {
        StrengthModel.build(view, entry, base, statistics, near.value, filter.value)
    }

    // 更多维度：模型里不在展示列表中的其它 parent 维度。
    val more = model.dimensions.filter { d -> model.display.none { (it.parentId ?: it.id) == d.id } }
    // Display dimensions come first and the extra parents after them, so activeIndex, and with it
    // the card number, follows this order.
    val dims = model.display + more
    val activeId = selected.value
    // For "attack-shots" this gives "attack"; an id with no "-" comes back unchanged.
    val activeParent = activeId.substringBefore("-")
    // Resolution order is an exact id match, then any dimension whose id or parentId equals the
    // prefix, then the first dimension; active is null only when dims is empty, and then no detail
    // card is drawn.
    val active = dims.firstOrNull { it.id == activeId }
        ?: dims.firstOrNull { it.id == activeParent || it.parentId == activeParent }
        ?: dims.firstOrNull()
    val activeParentId = active?.let { it.parentId ?: it.id } ?: ""
    // Zero-based position in dims; the card shows it as index + 1 padded to two digits, so
    // position 0 reads "01".
    val activeIndex = active?.let { d -> dims.indexOfFirst { it.id == d.id } } ?: 0
    // Index 0 is the home team and index 1 the away team, the same order as each measure's values
    // and each axis's scores.
    val teamNames = listOf(Names.team(entry, "home"), Names.team(entry, "away"))

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // 雷达高亮当前所选大类，点击切换维度。
        val (scored, unscored) = model.axes.partition { a -> a.scores.all { it != null } }
        Card { radarCardContent(scored, unscored, teamNames, activeParentId) { choose(dims, selected, metric, it) } }

        // Shown in addition to the radar card when the model reports it has no radar.
        if (!model.hasRadar) Note("比赛资料不足，暂仅展示数据对比。")

        // 基础数据对照，默认收起，点击展开。
        TextButton(
            onClick = { expanded.value = !expanded.value },
            contentPadding = PaddingValues(0.dp),
        ) {
            // The arrow suffix mirrors the expanded flag so the header shows whether the table is
            // open.
            Text(L("基础数据对照") + if (expanded.value) " ▴" else " ▾")
        }
        if (expanded.value) { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // 顶部三列标题：主队 / 对比指标 / 客队。
            Row {
                Text(L("主队"), color = C.muted, fontSize = 10.sp)
                Spacer(Modifier.weight(1f))
                Text(L("对比指标"), color = C.muted, fontSize = 10.sp)
                Spacer(Modifier.weight(1f))
                Text(L("客队"), color = C.muted, fontSize = 10.sp)
            }
            for (dim in dims) {
                // 每个维度取主指标（优选首个各项都有值的），点击该行跳详情。
                val ms = dim.metrics.filter { it.label != "近期走势积分" }
                // If no metric has every value, the first with at least one value is used; a
                // dimension with neither is skipped by continue and gets no row.
                val m = ms.firstOrNull { it.values.all { v -> v != null } }
                    ?: ms.firstOrNull { it.values.any { v -> v != null } }
                    ?: continue
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { choose(dims, selected, metric, dim.id) }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // values[0] is the home side and values[1] the away side; a missing side
                    // prints "—" followed by the unit.
                    Text(
                        formatComparisonValue(m.values[0]) + m.unit,
                        color = C.primary,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(L(dim.title), color = C.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text(L(m.label), color = C.muted, fontSize = 10.sp)
                    }
                    Text(
                        formatComparisonValue(m.values[1]) + m.unit,
                        color = awayInk,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.End,
                    )
                }
            }
        } }

        // 时间窗 / 场地筛选。
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Picking a window changes near.value, which is a key of the model's remember and so
            // rebuilds the model.
            for (n in listOf(5, 10)) {
                Chip("近${n}场", near.value == n) { near.value = n }
            }
            // The keys here are the four filter values noted on the filter state; each chip is
            // highlighted when its key equals the current filter.
            for ((key, label) in listOf(
                "all" to "全部", "match" to "本场主客", "home" to "各自主场", "away" to "各自客场",
            )) {
                Chip(label, filter.value == key) { filter.value = key }
            }
        }

        // 已选维度的详情卡。
        active?.let { d ->
            Card {
                // near and metric are passed as state so the card can read the window size and
                // toggle the open measure directly.
                strengthCardContent(d, activeParentId, model, activeIndex, near, teamNames, metric)
            }
        }
    }
}

/** 点击雷达或对比行时切到对应维度。 */
private fun choose(
    dims: List<Dimension>,
    selected: MutableState<String>,
    metric: MutableState<String>,
    id: String,
) {
    // An "availability" id is redirected to "squad" before lookup.
    val resolved = if (id == "availability") "squad" else id
    // Tries an exact id first, then the first child whose parentId equals the id; if neither
    // exists the raw id is stored and StrengthPage's fallback chain resolves it on the next
    // composition.
    val dim = dims.firstOrNull { it.id == resolved } ?: dims.firstOrNull { it.parentId == resolved }
    selected.value = dim?.id ?: resolved
    // Clearing the measure label stops a detail panel from the previous dimension staying open on
    // the new one.
    metric.value = ""
}

// Body of one strength card: header rows, metric list, notes, recent form chips and meeting history.
@Composable
private fun ColumnScope.strengthCardContent(
    dimension: Dimension,
    parentId: String,
    model: StrengthModel,
    index: Int,
    near: MutableState<Int>,
    teamNames: List<String>,
    metric: MutableState<String>
) {
    // Header with the zero-padded card number beside the title and subtitle.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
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
            // The form dimension replaces its static subtitle with the window size and the home
            // and away recent-match counts; model.recent must hold at least two lists, and with
            // near 10 and 8 and 10 matches on file the counts read 8 / 10.
            val subtitle = if (parentId == "form")
                L("最新近") + near.value + L("场") + " · " + L("主") + model.recent[0].size + " / " +
                    L("客") + model.recent[1].size + L("场")
            else L(dimension.subtitle)
            Text(
                text = subtitle,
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
        // teamNames needs at least two entries; the weighted first label takes the spare width and
        // pushes teamNames[1] to the right edge.
        Text(
            text = teamNames[0],
            modifier = Modifier.weight(1f),
            color = C.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = teamNames[1],
            color = awayInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    // The squad dimension lists every metric even when empty; all other dimensions drop the
    // excluded label and any metric with no values on either side.
    if (parentId != "squad") {
        val metrics = dimension.metrics.filter { measure ->
            measure.label != "近期走势积分" && measure.values.any { it != null }
        }
        metrics.forEachIndexed { metricIndex, measure ->
            val section = measure.section
            // A section heading is printed only when it differs from the previous visible metric's
            // section, so consecutive metrics share one heading and metrics with a null section
            // get none.
            if (section != null) {
                val previous = metrics.getOrNull(metricIndex - 1)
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
            // The toggle closes the panel when the same label is tapped again and otherwise
            // switches to the new label, so at most one measure is open at a time.
            val expanded = metric.value
            val onSelectMeasure = remember {
                { value: String ->
                    metric.value = if (metric.value == value) "" else value
                }
            }
            MeasureRow(measure, model, expanded, onSelectMeasure)
        }
        // The note appears when no metric in the dimension has a value on either side.
        if (dimension.metrics.none { measure -> measure.values.any { it != null } }) {
            Note("此范围暂无可比原值。")
        }
    } else {
        // Squad metrics use the same open/close toggle as the other dimensions but skip the value
        // filter.
        for (measure in dimension.metrics) {
            val expanded = metric.value
            val onSelectMeasure = remember {
                { value: String ->
                    metric.value = if (metric.value == value) "" else value
                }
            }
            MeasureRow(measure, model, expanded, onSelectMeasure)
        }
    }
    // Dimension notes are drawn after the metric rows for every dimension type.
    for (note in dimension.notes) {
        Note(note)
    }
    if (parentId == "form") {
        Text(
            text = L("最近比赛走势 · 最近在左"),
            color = C.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        // Side 0 draws the home row of result chips and side 1 the away row, each in model.recent
        // order, which the heading says starts with the latest match.
        for (side in 0..1) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                for (j in model.recent[side]) {
                    val points = StrengthModel.points(j)
                    // 3.0 points counts as a win and 1.0 as a draw; any other value, including 0,
                    // is shown as a loss, and the chip colour follows the same three cases.
                    val chipText = L(if (points == 3.0) "胜" else if (points == 1.0) "平" else "负")
                    Text(
                        text = chipText,
                        modifier = Modifier
                            .size(22.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(if (points == 3.0) C.up else if (points == 1.0) C.faint else C.down).wrapContentHeight(),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
    // Only form, attack and defence offer the per-match history table, and all three feed it
    // model.recent.
    if (parentId in setOf("form", "attack", "defence")) {
        // Keyed on parentId, so the expanded flag resets to collapsed when the card's dimension changes;
        // the toggle is rebuilt for each new state.
        val historyExpanded = remember(parentId) { mutableStateOf(false) }
        val toggleHistory = remember(historyExpanded) {
            { historyExpanded.value = !historyExpanded.value }
        }
        TextButton(
            onClick = toggleHistory,
            contentPadding = PaddingValues(0.dp)
        ) {
            // The button label depends on whether this is the form card, and the arrow tracks the
            // expanded flag.
            Text(L(if (parentId == "form") "展开两队逐场记录" else "展开对应比赛与比分") + (if (historyExpanded.value) " ▴" else " ▾"))
        }
        if (historyExpanded.value) {
            HistoryTable(model.recent)
        }
    }
    // The history dimension lists meetings in model order, one row each with date, competition,
    // team names and score.
    if (parentId == "history") {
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
                    // Only the first ten characters of the date are shown; a missing date prints
                    // as empty.
                    val date = j.get("date").str ?: ""
                    Text(
                        text = date.take(10),
                        color = C.ink,
                        fontSize = 12.sp
                    )
                    val competition = j.get("competition").str ?: ""
                    // A meeting not found in model.recentMeetings gets an extra label after its
                    // competition, marking it as older context.
                    val competitionLine = competition + (if (model.recentMeetings.contains(j)) "" else " · " + L("较早背景"))
                    Text(
                        text = competitionLine,
                        color = C.muted,
                        fontSize = 10.sp,
                        maxLines = 1
                    )
                }
                Text(
                    text = j.get("historical_home").str ?: "",
                    color = C.ink,
                    fontSize = 12.sp
                )
                // A missing score is shown as 0 rather than left blank.
                val homeScore = j.get("historical_home_score").int ?: 0
                val awayScore = j.get("historical_away_score").int ?: 0
                Text(
                    text = " $homeScore : $awayScore ",
                    color = C.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = j.get("historical_away").str ?: "",
                    color = C.ink,
                    fontSize = 12.sp
                )
            }
        }
        // With no meetings the note says there are no verifiable meetings, so no historical edge
        // can be inferred from them.
        if (model.meetings.isEmpty()) {
            Note("没有可核实的双方正式交锋记录，不能据此判断历史优势。")
        }
    }
}

/**
 * Draws the radar card: title, legend, then a polygon chart when there are at least three scored
 * axes or plain rows otherwise, followed by chips for the unscored axes; every axis label, row and
 * chip reports its id through onAxisSelected.
 */
@Composable
private fun ColumnScope.radarCardContent(
    axes: List<StrengthModel.Axis>,
    otherAxes: List<StrengthModel.Axis>,
    labels: List<String>,
    selectedId: String,
    onAxisSelected: (String) -> Unit
) {
    Row {
        Text(
            L("实力对比"),
            modifier = Modifier.weight(1f),
            color = C.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(L("基础数据"), color = C.muted, fontSize = 12.sp)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Legend order matches labels, so the home colour pairs with labels[0] and the away colour
        // with labels[1].
        listOf(C.primary, awayColor).forEachIndexed { idx, color ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(color))
                Text(labels[idx], color = C.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
    // A polygon needs at least three corners; with one or two scored axes the else branch lists
    // them as rows instead.
    if (axes.size >= 3) {
        val count = axes.size
        Box(Modifier.fillMaxWidth().height(300.dp)) {
            Canvas(Modifier.fillMaxSize()) {
                val center = Offset(size.width / 2, size.height / 2)
                // Leaves 56 dp around the chart for axis labels; in a 360 by 300 dp box the radius
                // is 300 / 2 − 56 = 94 dp.
                val radius = min(size.width, size.height) / 2 - 56.dp.toPx()
                // Four grid rings at 100, 75, 50 and 25 percent of the radius, drawn with the same
                // polygon helper as the data.
                listOf(1f, 0.75f, 0.5f, 0.25f).forEach { ratio ->
                    drawPath(
                        radarPolygon(center, count, List(count) { radius * ratio }),
                        color = C.line,
                        style = Stroke(1.dp.toPx())
                    )
                }
                // Each spoke runs from the centre to the full radius; the spoke for the selected
                // parent id is drawn in the primary colour.
                repeat(count) { i ->
                    drawLine(
                        if (axes[i].id == selectedId) C.primary else C.line,
                        center,
                        radarPoint(center, count, i, radius),
                        strokeWidth = 1.dp.toPx()
                    )
                }
                // Home team first, away team second; scores are clamped to 0..100.
                listOf(C.primary, awayColor).forEachIndexed { idx, color ->
                    val path = radarPolygon(
                        center,
                        count,
                        axes.map { radius * ((it.scores[idx]!!.coerceIn(0.0, 100.0) / 100).toFloat()) }
                    )
                    // Translucent fill first, then a 2 dp outline on top in the same colour.
                    drawPath(path, color.copy(alpha = 0.15f))
                    drawPath(path, color, style = Stroke(2.dp.toPx()))
                }
            }
            // Axis label columns are placed by RadarPolicy, which is recreated only when the axis
            // count changes.
            Layout(
                content = {
                    axes.forEach { axis ->
                        Column(
                            modifier = Modifier.clickable { onAxisSelected(axis.id) },
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                L(axis.title),
                                color = if (axis.id == selectedId) C.primary else C.ink,
                                fontSize = 12.sp,
                                fontWeight = if (axis.id == selectedId) FontWeight.Bold else FontWeight.Normal
                            )
                            // Scores are rounded to whole numbers and joined home : away, with "—"
                            // for a null score.
                            Text(axis.scores.joinToString(" : ") { it?.roundToInt()?.toString() ?: "—" }, color = C.muted, fontSize = 10.sp)
                        }
                    }
                },
                modifier = Modifier.fillMaxSize(),
                measurePolicy = remember(count) { RadarPolicy(count) }
            )
        }
    } else {
        axes.forEach { axis ->
            Row(Modifier.fillMaxWidth().clickable { onAxisSelected(axis.id) }, verticalAlignment = Alignment.Top) {
                Text(L(axis.title), modifier = Modifier.weight(1f), color = C.ink, fontSize = 14.sp)
                // In this fallback a null score prints as 0 instead of "—".
                Text(axis.scores.joinToString(" : ") { (it ?: 0.0).roundToInt().toString() }, color = C.ink, fontSize = 14.sp)
            }
        }
    }
    if (otherAxes.isNotEmpty()) {
        Text(
            L(if (axes.isEmpty()) "本场比赛资料" else "其他比赛资料"),
            color = C.muted,
            fontSize = 12.sp
        )
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            otherAxes.forEach { axis ->
                val title = "${L(axis.title)} ${L("查看")} ›"
                // Chips are highlighted when their axis id equals the selected parent id and
                // report that id when tapped.
                Chip(title, selectedId == axis.id, { onAxisSelected(axis.id) })
            }
        }
        // Which note appears depends on whether the head-to-head axis is among the unscored ones.
        Note(
            if (otherAxes.any { it.id == "history" })
                "交锋不足时不纳入图形；已有阵容与其他资料仍可查看。"
            else
                "未形成双方可比数值的类别保留资料，不按零分计入图形。"
        )
    }
    Text(L("数据表现指数"), color = C.faint, fontSize = 10.sp)
}

// Axis points start at the top and run clockwise around the center.
private fun radarPoint(center: Offset, count: Int, index: Int, radius: Float): Offset {
    // Angle grows by 2π / count per axis; x uses sin and y subtracts cos because screen y grows
    // downward, so index 0 sits at the top and with count 4 index 1 lands straight to the right,
    // which makes the order clockwise.
    val angle = index * 2 * PI / count
    return Offset(
        center.x + sin(angle).toFloat() * radius,
        center.y - cos(angle).toFloat() * radius
    )
}

/**
 * One vertex per radius, placed at angles computed from count, so radii.size should equal count
 * for the shape to close evenly.
 */
private fun radarPolygon(center: Offset, count: Int, radii: List<Float>): Path = Path().apply {
    radii.forEachIndexed { index, radius ->
        val point = radarPoint(center, count, index, radius)
        if (index == 0) moveTo(point.x, point.y) else lineTo(point.x, point.y)
    }
    close()
}

/**
 * Win-rate labels and "%" units are truncated to an integer (66.7 gives 66), the 星, 分 and 值 units
 * keep one decimal in the default locale, and 排 and any other unit are truncated; the same rules
 * format the difference line.
 */
private fun formatMeasure(m: Measure, v: Double?): String {
    v ?: return "—"
    return when {
        m.label.contains("胜率") || m.unit == "%" -> v.toInt().toString()
        m.unit.contains("星") -> "%.1f".format(v)
        m.unit == "分" -> "%.1f".format(v)
        m.unit == "排" -> v.toInt().toString()
        m.unit == "值" -> "%.1f".format(v)
        else -> v.toInt().toString()
    }
}

/**
 * Reports the measure's label as the selection key, the same value the open-measure state compares
 * against.
 */
private fun measureRowClick(onSelectMeasure: (String) -> Unit, m: Measure) = onSelectMeasure(m.label)

/**
 * Draws one measure: both values with optional match coverage, a pair of bars scaled to the larger
 * magnitude, a difference line, and, when this label is open and samples exist, a per-match table
 * for each team.
 */
@Composable
private fun MeasureRow(measure: Measure, model: StrengthModel, expanded: String?, onSelectMeasure: (String) -> Unit) {
    // Bars are scaled against the larger absolute value of both sides
    val maxAbs = measure.values.filterNotNull().maxOfOrNull { abs(it) } ?: 0.0
    // Samples come from model.recent for this label; when they are null the row is not clickable
    // and no detail prompt is shown.
    val samples = StrengthModel.samples(model.recent, measure.label)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            Modifier.fillMaxWidth().clickable(enabled = samples != null) { measureRowClick(onSelectMeasure, measure) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(formatMeasure(measure, measure.values[0]) + measure.unit, color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The match count under each value appears only for scopes starting with "近",
                // taken from coverage[0] for home and coverage[1] for away.
                if (measure.scope.startsWith("近")) {
                    Text("${measure.coverage[0]}" + L("场"), color = C.muted, fontSize = 10.sp)
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(L(measure.label), color = C.ink, fontSize = 12.sp)
                if (samples != null) {
                    Text(L(if (expanded == measure.label) "收起明细" else "逐场明细"), color = C.primary, fontSize = 10.sp)
                }
            }
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                Text(formatMeasure(measure, measure.values[1]) + measure.unit, color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (measure.scope.startsWith("近")) {
                    Text("${measure.coverage[1]}" + L("场"), color = C.muted, fontSize = 10.sp)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (side in 0..1) {
                val v = measure.values[side]
                // With home 12 and away −8, maxAbs is 12, so the home bar fills 1.0 and the away
                // bar about 0.67; a null value or a maxAbs of 0 gives no fill.
                val fraction = if (v != null) {
                    if (maxAbs > 0.0) (abs(v) / maxAbs).toFloat() else 0f
                } else {
                    0f
                }
                // Home bar grows towards the centre from the right, away bar from the left
                Box(
                    Modifier.weight(1f).height(5.dp).clip(RoundedCornerShape(50)).background(C.lineSoft),
                    contentAlignment = if (side == 0) Alignment.CenterEnd else Alignment.CenterStart,
                ) {
                    // A zero fraction draws only the empty track, with no coloured bar.
                    if (fraction > 0f) {
                        Box(
                            Modifier.fillMaxWidth(fraction).fillMaxHeight().clip(RoundedCornerShape(50))
                                .background(if (side == 0) C.primary else awayColor)
                        )
                    }
                }
            }
        }
        val home = measure.values[0]
        val away = measure.values[1]
        // The difference is shown only when both sides have values; with home 55 and away 48 in
        // "%" it names the home side and 7 percentage points, since a "%" unit gets a separate
        // word instead of the symbol.
        if (home != null && away != null) {
            val diff = abs(home - away)
            Text(
                if (diff == 0.0) L("两队相同")
                else L(if (home > away) "主队" else "客队") + L("多") + " " + formatMeasure(measure, diff) + " " +
                    L(if (measure.unit == "%") "个百分点" else measure.unit),
                color = C.muted,
                fontSize = 10.sp,
            )
        }
        // The detail panel needs both this measure's label open and samples available.
        if (expanded == measure.label && samples != null) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(C.background).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                for (side in 0..1) {
                    // An empty team name falls back to the home or away label for that side.
                    val name = model.teams[side].ifEmpty { L(if (side == 0) "主队" else "客队") }
                    val rows = samples[side]
                    // Counts matches with a recorded value against all sampled matches, so 7 of 10
                    // reads 7/10.
                    Text(
                        "$name  ${rows.count { it.second != null }}/${samples[side].size}" + L("场已记录"),
                        color = C.ink,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    for ((match, v) in samples[side]) {
                        Row {
                            // Takes the first ten characters and drops the first five, so a
                            // "YYYY-MM-DD" prefix is shown as "MM-DD".
                            Text((match.get("date").str ?: "").take(10).drop(5), Modifier.width(46.dp), color = C.ink, fontSize = 10.sp)
                            // Any venue other than "home" is shown as away; missing goals print as
                            // 0.
                            Text(
                                (match.get("opponent").str ?: "") + " · " + L(if (match.get("venue").str == "home") "主" else "客") +
                                    " · " + (match.get("goals_for").int ?: 0) + ":" + (match.get("goals_against").int ?: 0),
                                Modifier.weight(1f),
                                color = C.ink,
                                fontSize = 10.sp,
                                maxLines = 1,
                            )
                            // A match with no stored value for this measure shows a placeholder
                            // label instead of a number.
                            Text(v?.let { formatMeasure(measure, it) } ?: L("未保存"), color = C.ink, fontSize = 10.sp)
                        }
                    }
                }
            }
        }
    }
}
