package com.welnorix.footmesh.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import kotlin.math.abs

/** 强弱 Tab 的呈现模型——由 JSON 构造。 */
data class Measure(val label: String, val scope: String, val values: List<Double?>, val coverage: List<Int>, val unit: String, val note: String?)

data class QualityItem(val label: String, val status: String, val value: String, val detail: String)

data class StrengthModel(
    val teams: List<String>,
    val baseline: List<Measure>,
    val recent: List<Measure>,
    val header: String,
    val pressure: List<Measure>,
    val compare: String,
    val quality: List<QualityItem>,
) {
    companion object {
        fun from(o: J?): StrengthModel? {
            // A null source gives no model at all, not an empty one.
            o ?: return null
            // An absent array yields an empty list. Missing text fields become "". Null entries in
            // values are kept as null. Missing coverage entries become 0.
            fun measures(v: J?) =
                v?.asArray?.map { m ->
                    Measure(
                        label = m.get("label").str ?: "",
                        scope = m.get("scope").str ?: "",
                        values = m.get("values").asArray?.map { it.double } ?: emptyList(),
                        coverage = m.get("coverage").asArray?.map { (it.int ?: 0).toInt() } ?: emptyList(),
                        unit = m.get("unit").str ?: "",
                        note = m.get("coverage_note").str,
                    )
                } ?: emptyList()
            return StrengthModel(
                teams = o.get("teams").asArray?.map { it.str ?: "" } ?: emptyList(),
                baseline = measures(o.get("baseline_measures")),
                recent = measures(o.get("recent_measures")),
                header = o.get("recent_window_header").str ?: "",
                pressure = measures(o.get("pressure_measures")),
                compare = o.get("overall_compare").str ?: "advantage",
                quality = o.get("quality_rows").asArray?.map { q ->
                    QualityItem(q.get("label").str ?: "", q.get("status").str ?: "", q.get("value").str ?: "", q.get("detail").str ?: "")
                } ?: emptyList(),
            )
        }

        /** 按 measure label 取两侧的逐场数据：每侧为 (比赛, 该场数值) 列表；无逐场数据的 label 返回 null。 */
        fun samples(recent6: List<J>, label: String): List<List<Pair<J, Double?>>>? {
            fun perSide(extract: (J, Boolean) -> Double?): List<List<Pair<J, Double?>>> =
                (0..1).map { side ->
                    val tag = if (side == 0) "home" else "away"
                    // Matches whose side is neither "home" nor "away" are dropped. Each side keeps
                    // the input order.
                    recent6.filter { it.get("side").str == tag }
                        .map { it to extract(it, side == 0) }
                }
            return when (label) {
                "预期进球", "预期失球" -> perSide { m, isHome ->
                    val f = m.get("football")
                    // A match without football data stays in the list with a null value. This way
                    // the "n/total 场已记录" count still includes it.
                    if (f == J.Null) null
                    else (if (label == "预期进球") f.get("team_expected_goals") else f.get("team_expected_conceded")).double
                }
                "控球", "射门", "射正" -> perSide { m, isHome ->
                    val f = m.get("football")
                    val ts = if (f == J.Null) null else f.get("team_stats")
                    val key = when (label) { "控球" -> "possession"; "射门" -> "shots"; else -> "shots_on_target" }
                    // ts is null when football is J.Null, so the safe calls cover that case as
                    // well.
                    if (ts == J.Null) null else ts?.get(key)?.double
                }
                else -> null
            }
        }
    }
}

private fun formatMeasure(m: Measure, v: Double?): String {
    v ?: return "—"
    return when {
        // Win-rate labels and "%" units are truncated toward zero, so 57.9 shows as "57". This is
        // checked before the unit branches, so a win-rate label wins over any other unit.
        m.label.contains("胜率") || m.unit == "%" -> v.toInt().toString()
        m.unit.contains("星") -> "%.1f".format(v)
        m.unit == "分" -> "%.1f".format(v)
        m.unit == "排" -> v.toInt().toString()
        m.unit == "值" -> "%.1f".format(v)
        else -> v.toInt().toString()
    }
}

private fun measureRowClick(onSelectMeasure: (String) -> Unit, m: Measure) = onSelectMeasure(m.label)

@Composable
private fun MeasureRow(measure: Measure, model: StrengthModel, expanded: String?, onSelectMeasure: (String) -> Unit) {
    // Bars are scaled against the larger absolute value of both sides
    val maxAbs = measure.values.filterNotNull().maxOfOrNull { abs(it) } ?: 0.0
    val samples = StrengthModel.samples(model.recent, measure.label)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            Modifier.fillMaxWidth().clickable(enabled = samples != null) { measureRowClick(onSelectMeasure, measure) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // Reads values[0] and values[1] directly, so each measure must carry at least two
                // values, home first. When the scope starts with "近", the same holds for coverage.
                Text(formatMeasure(measure, measure.values[0]) + measure.unit, color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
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
                val fraction = if (v != null) {
                    // Each bar is the side's absolute value over the larger absolute value of the
                    // two sides. For 2.0 and -4.0, maxAbs is 4, so the fractions are 0.5 and 1.0.
                    // When maxAbs is 0, both fractions stay 0f, which avoids 0/0 giving NaN.
                    if (maxAbs > 0.0) (abs(v) / maxAbs).toFloat() else 0f
                } else {
                    0f
                }
                // Home bar grows towards the centre from the right, away bar from the left
                Box(
                    Modifier.weight(1f).height(5.dp).clip(RoundedCornerShape(50)).background(C.lineSoft),
                    contentAlignment = if (side == 0) Alignment.CenterEnd else Alignment.CenterStart,
                ) {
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
        if (home != null && away != null) {
            // The gap is shown as a magnitude, and the leading side is named in the text. For home
            // 1.8 and away 1.2 this reads "主队多 0.6" plus the unit. With "%", the unit becomes
            // "个百分点" instead of a bare "%". Equality is an exact 0.0 comparison.
            val diff = abs(home - away)
            Text(
                if (diff == 0.0) L("两队相同")
                else L(if (home > away) "主队" else "客队") + L("多") + " " + formatMeasure(measure, diff) + " " +
                    L(if (measure.unit == "%") "个百分点" else measure.unit),
                color = C.muted,
                fontSize = 10.sp,
            )
        }
        // Only the row whose label matches expanded shows its per-match list, so at most one row
        // is open at a time.
        if (expanded == measure.label && samples != null) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(C.background).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                for (side in 0..1) {
                    // An empty team name falls back to the generic home or away label.
                    val name = model.teams[side].ifEmpty { L(if (side == 0) "主队" else "客队") }
                    val rows = samples[side]
                    Text(
                        "$name  ${rows.count { it.second != null }}/${samples[side].size}" + L("场已记录"),
                        color = C.ink,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    for ((match, v) in samples[side]) {
                        Row {
                            // Cuts a "YYYY-MM-DD…" string down to "MM-DD". A missing date shows as
                            // empty text.
                            Text((match.get("date").str ?: "").take(10).drop(5), Modifier.width(46.dp), color = C.ink, fontSize = 10.sp)
                            Text(
                                (match.get("opponent").str ?: "") + " · " + L(if (match.get("venue").str == "home") "主" else "客") +
                                    " · " + (match.get("goals_for").int ?: 0) + ":" + (match.get("goals_against").int ?: 0),
                                Modifier.weight(1f),
                                color = C.ink,
                                fontSize = 10.sp,
                                maxLines = 1,
                            )
                            // A match without a value shows "未保存" instead of a number.
                            Text(v?.let { formatMeasure(measure, it) } ?: L("未保存"), color = C.ink, fontSize = 10.sp)
                        }
                    }
                }
            }
        }
    }
}

private val awayColor = Color(0xFFE49A73)
