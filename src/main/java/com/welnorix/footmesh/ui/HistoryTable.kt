/*
 * Lays out saved match records as two equal-width columns, one per list in sides, with each row
 * showing opponent, a shortened date with a venue label, and the score. The private fmt formats a
 * Measure value separately from this layout.
 */
package com.welnorix.footmesh.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import java.util.Locale

// xG values get two decimals; every other unit goes through formatComparisonValue.
private fun fmt(measure: Measure, v: Double?): String =
    if (measure.unit == "xG") {
        // Locale.US fixes the decimal point regardless of device locale, so 1.234 shows as "1.23";
        // a null value shows a dash.
        v?.let { String.format(Locale.US, "%.2f", it) } ?: "—"
    } else {
        formatComparisonValue(v)
    }

// Two side-by-side columns of saved matches, one per team.
@Composable
internal fun HistoryTable(sides: List<List<J>>) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Only indices 0 and 1 are read: extra lists are ignored, and fewer than two throws
        // IndexOutOfBoundsException.
        for (side in 0..1) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (match in sides[side]) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(match["opponent"].str ?: "", color = C.ink, fontSize = 12.sp, maxLines = 1)
                            // take(10) keeps at most the first ten characters; any venue other
                            // than "home" gets the second label.
                            Text(
                                (match["date"].str ?: "").take(10) + " · " +
                                    L(if (match["venue"].str == "home") "主场" else "客场"),
                                color = C.muted, fontSize = 10.sp,
                            )
                        }
                        // Missing goal counts fall back to 0, so a record with neither reads
                        // "0:0".
                        Text(
                            "${match["goals_for"].int ?: 0}:${match["goals_against"].int ?: 0}",
                            color = C.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // The note sits inside the weighted column, so an empty side keeps its half of the
                // width.
                if (sides[side].isEmpty()) Note("此范围没有已保存记录")
            }
        }
    }
}
