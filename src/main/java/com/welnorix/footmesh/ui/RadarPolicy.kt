package com.welnorix.footmesh.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceIn

// Places the n labels on a circle around the radar, starting at the top, clamped to the bounds.
class RadarPolicy(
    private val n: Int,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Unbounded constraints let each label keep its natural size.
        val placeables = measurables.map { m -> m.measure(Constraints()) }
        val w = constraints.maxWidth
        val h = constraints.maxHeight
        return layout(w, h) {
            val cx = w / 2f
            val cy = h / 2f
            // Leaves a 56dp margin, and labels sit 30dp outside it: at 300px and density 1, r=94
            // and radius=124.
            val r = min(w, h) / 2f - 56.dp.toPx()
            val radius = 30.dp.toPx() + r
            for ((i, p) in placeables.withIndex()) {
                // Angle 0 is straight up; y is subtracted because screen y grows downward.
                val angle = i * 2 * PI / n
                val x = sin(angle).toFloat() * radius + cx
                val y = cy - cos(angle).toFloat() * radius
                // A label wider or taller than the layout starts at its left or top edge.
                val px = (x - p.width / 2).roundToInt().coerceIn(0, maxOf(0, w - p.width))
                val py = (y - p.height / 2).roundToInt().coerceIn(0, maxOf(0, h - p.height))
                p.place(px, py)
            }
        }
    }
}
