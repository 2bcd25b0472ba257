package com.welnorix.footmesh.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.openMatch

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
private fun ColumnScope.ReviewHeader(match: J, teams: J, score: J) {
    Row(verticalAlignment = Alignment.Top) {
        Text(teams.get("league").str ?: "", color = C.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
        // Every tier other than "pro", including a missing one, gets the basic AI label.
        if (match.get("tier").str == "pro") ProBadge() else Text(L("基础 AI"), color = C.primary, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Both team names take weight 1f and the score takes none, so the names split the leftover
        // width equally and the score stays centred whatever the name lengths.
        Text(teams.get("home").str ?: "", color = C.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // A missing side's score shows as "—", so a match with no score yet reads "— : —" rather
        // than failing or showing null.
        Text(
            "${score.get("home").int ?: "—"} : ${score.get("away").int ?: "—"}",
            color = C.ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Text(teams.get("away").str ?: "", color = C.ink, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
    }
    val h = match.get("result").get("halftime")
    // The half-time line appears only when both sides are known. Without this check a missing side
    // would print as "null" in the string.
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

private fun openMatchFrom(controller: NavHostController, match: J) {
    openMatch(controller, match.get("id").str ?: "")
}
