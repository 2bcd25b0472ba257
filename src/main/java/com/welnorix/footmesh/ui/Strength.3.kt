package com.welnorix.footmesh.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.core.L
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

private val awayColor = Color(0xFFE49A73)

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
        // Colors follow score order: index 0 is the home team, index 1 the away team. Labels needs
        // at least two entries.
        listOf(C.primary, awayColor).forEachIndexed { idx, color ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(color))
                Text(labels[idx], color = C.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
    // A polygon needs at least three axes. With fewer, each axis becomes a plain text row.
    if (axes.size >= 3) {
        val count = axes.size
        Box(Modifier.fillMaxWidth().height(300.dp)) {
            Canvas(Modifier.fillMaxSize()) {
                val center = Offset(size.width / 2, size.height / 2)
                // Keeps 56dp between the outer ring and the box edge for the axis labels laid out
                // in the same Box. On a wide screen the 300dp height limits it: 150 - 56 = 94dp.
                val radius = min(size.width, size.height) / 2 - 56.dp.toPx()
                // Scores map linearly to radius, so these rings mark 100, 75, 50 and 25 on the
                // 0..100 scale.
                listOf(1f, 0.75f, 0.5f, 0.25f).forEach { ratio ->
                    drawPath(
                        radarPolygon(center, count, List(count) { radius * ratio }),
                        color = C.line,
                        style = Stroke(1.dp.toPx())
                    )
                }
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
                    // The 15% fill is drawn before the outline, so both teams' shapes stay visible
                    // where they overlap.
                    drawPath(path, color.copy(alpha = 0.15f))
                    drawPath(path, color, style = Stroke(2.dp.toPx()))
                }
            }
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
                            // A missing score shows as an em dash under the radar.
                            Text(axis.scores.joinToString(" : ") { it?.roundToInt()?.toString() ?: "—" }, color = C.muted, fontSize = 10.sp)
                        }
                    }
                },
                modifier = Modifier.fillMaxSize(),
                measurePolicy = remember(count) { RadarMeasurePolicy(count) }
            )
        }
    } else {
        axes.forEach { axis ->
            Row(Modifier.fillMaxWidth().clickable { onAxisSelected(axis.id) }, verticalAlignment = Alignment.Top) {
                Text(L(axis.title), modifier = Modifier.weight(1f), color = C.ink, fontSize = 14.sp)
                // In this list a missing score shows as 0, not as a dash.
                Text(axis.scores.joinToString(" : ") { (it ?: 0.0).roundToInt().toString() }, color = C.ink, fontSize = 14.sp)
            }
        }
    }
    if (otherAxes.isNotEmpty()) {
        // The heading changes when nothing made it into the comparison.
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
                Chip(title, selectedId == axis.id, { onAxisSelected(axis.id) })
            }
        }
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
    // Each axis gets an equal share of the circle. With 5 axes, index 1 sits at 2π/5 (72°).
    val angle = index * 2 * PI / count
    // Screen y grows downward, so cos is subtracted. Index 0 (sin 0 = 0, cos 0 = 1) lands directly
    // above the center.
    return Offset(
        center.x + sin(angle).toFloat() * radius,
        center.y - cos(angle).toFloat() * radius
    )
}

/**
 * Uses one radius per axis, in axis order. The list length must match count for the vertices to
 * land on the spokes.
 */
private fun radarPolygon(center: Offset, count: Int, radii: List<Float>): Path = Path().apply {
    radii.forEachIndexed { index, radius ->
        val point = radarPoint(center, count, index, radius)
        if (index == 0) moveTo(point.x, point.y) else lineTo(point.x, point.y)
    }
    // Joins the last vertex back to the first.
    close()
}
