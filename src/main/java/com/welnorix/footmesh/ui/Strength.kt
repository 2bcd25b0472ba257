package com.welnorix.footmesh.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.core.I18n
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.core.Names
import java.util.Locale
import kotlin.math.round

private val awayColor = Color(0xFFE49A73)
private val awayInk = Color(0xFFC06A1E)

/** 格式化对比数值：整数不带小数；其余保留 1 位，无值显「—」。 */
private fun v1(v: Double?): String {
    if (v == null) return "—"
    // Whole numbers print without decimals (3.0 gives "3"); others get one decimal (7.26 gives
    // "7.3"). Locale.US keeps the dot separator whatever the device locale.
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
    val selected = remember { mutableStateOf("league") }
    val near = remember { mutableStateOf(10) }
    val filter = remember { mutableStateOf("all") }       // 筛选：all / match / home / away
    val metric = remember { mutableStateOf("") }
    val expanded = remember { mutableStateOf(false) }     // 基础数据对照收起/展开

    // The model is rebuilt whenever a listed key changes, including the UI locale. It is not
    // rebuilt when only the selected dimension or metric changes.
    val model = remember(view, base, statistics, near.value, filter.value, I18n.locale) {
        StrengthModel.build(view, entry, base, statistics, near.value, filter.value)
    }

    // 更多维度：模型里不在展示列表中的其它 parent 维度。
    val more = model.dimensions.filter { d -> model.display.none { (it.parentId ?: it.id) == d.id } }
    // Extra dimensions are appended after the display list, so display items keep their indexes.
    val dims = model.display + more
    val activeId = selected.value
    // An id such as "attack-x" falls back to its parent "attack" when no dimension has that exact
    // id.
    val activeParent = activeId.substringBefore("-")
    val active = dims.firstOrNull { it.id == activeId }
        ?: dims.firstOrNull { it.id == activeParent || it.parentId == activeParent }
        ?: dims.firstOrNull()
    val activeParentId = active?.let { it.parentId ?: it.id } ?: ""
    // Defaults to 0 when nothing is active.
    val activeIndex = active?.let { d -> dims.indexOfFirst { it.id == d.id } } ?: 0
    val teamNames = listOf(Names.team(entry, "home"), Names.team(entry, "away"))

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // 雷达高亮当前所选大类，点击切换维度。
        Radar(model.axes, activeParentId, teamNames) { choose(dims, selected, metric, it) }

        if (!model.hasRadar) Note("比赛资料不足，暂仅展示数据对比。")

        // 基础数据对照，默认收起，点击展开。
        TextButton(
            onClick = { expanded.value = !expanded.value },
            contentPadding = PaddingValues(0.dp),
        ) {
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
                // Prefer a metric where every value is present, then one with any value. A
                // dimension with neither gets no row.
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
                    // values[0] is the home side and values[1] the away side, matching the column
                    // headers.
                    Text(
                        v1(m.values[0]) + m.unit,
                        color = C.primary,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(L(dim.title), color = C.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text(L(m.label), color = C.muted, fontSize = 10.sp)
                    }
                    Text(
                        v1(m.values[1]) + m.unit,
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
            for (n in listOf(5, 10)) {
                Chip("近${n}场", near.value == n) { near.value = n }
            }
            for ((key, label) in listOf(
                "all" to "全部", "match" to "本场主客", "home" to "各自主场", "away" to "各自客场",
            )) {
                Chip(label, filter.value == key) { filter.value = key }
            }
        }

        // 已选维度的详情卡。
        active?.let { d ->
            Card {
                detailCard(d, activeParentId, model, activeIndex, near, teamNames, metric)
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
    // "availability" is shown under "squad". When no dimension has that id, the first child with
    // it as parentId is chosen. Otherwise the raw id is stored and resolved by the fallback in
    // StrengthPage.
    val resolved = if (id == "availability") "squad" else id
    val dim = dims.firstOrNull { it.id == resolved } ?: dims.firstOrNull { it.parentId == resolved }
    selected.value = dim?.id ?: resolved
    // Clearing the metric makes the new dimension's detail start without a prior metric selection.
    metric.value = ""
}
