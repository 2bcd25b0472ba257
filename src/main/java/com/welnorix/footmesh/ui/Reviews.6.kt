package com.welnorix.footmesh.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.core.L

// Lays out one row of tinted verdict chips; draws nothing for an empty list.
@Composable
fun VerdictChips(v: List<ReviewLogic.Verdict>) {
    if (v.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        for (verdict in v) {
            // RoundedCornerShape(50) is in percent, so each chip is a pill; its fill is the
            // label's tone at 8% alpha, so chip and label always match.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(ReviewLogic.tone(verdict.tone).copy(alpha = 0.08f))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top,
            ) {
                // A key with no entry in playNames is shown as the raw key, still passed through
                // L.
                Text(L(ReviewLogic.playNames[verdict.key] ?: verdict.key), color = C.muted, fontSize = 12.sp)
                // Only the label takes the full tone; the name stays muted.
                Text(L(verdict.label), color = ReviewLogic.tone(verdict.tone), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
