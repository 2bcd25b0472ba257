package com.welnorix.footmesh.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.localNav
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun ReviewCard(group: ReviewLogic.Group, s: String) {
    val nav = localNav.current
    val r0 = group.primary
    val match = r0["match"]
    // The full revision for this ref is fetched below.
    var data by remember { mutableStateOf<J?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Key of the fetch effect; changing it runs the fetch again.
    var retry by remember { mutableStateOf(0) }
    val revision = r0["resource"]["revision"].str
    val refresh = retry
    // A new revision or a bumped retry cancels the running fetch and starts another, so a late
    // result for an old key is never applied.
    LaunchedEffect(revision, refresh) {
        // The fetch runs off the main thread, and the state writes after it run back in the
        // effect's own context.
        val d = withContext(Dispatchers.IO) { fetchReviewDetail(r0) }
        // Only accept a result matching the ref's match and tier.
        val matches = d != null && d["match"]["id"].str == match["id"].str &&
            d["tier"].str == r0["tier"].str
        // A response for another match or tier is dropped, so the card never shows a score that
        // belongs to a different ref.
        data = if (matches) d else null
        // A null fetch and a mismatched one both count as failure and are shown the same way.
        failed = data == null
    }
    // This is null until a fetched revision has been accepted.
    val info = data?.let { ReviewLogic.info(it, s) }

    // Tiers of the records that carry judgment keys.
    val recordTiers = group.records.filter { it["judgmentKeys"].array.isNotEmpty() }.mapNotNull { it["tier"].str }.toSet()
    // Pro refs get the mature card style.
    Card(mature = r0["tier"].str == "pro") {
        // match header
        Row(Modifier.padding(horizontal = 14.dp).padding(top = 14.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text("${match["stage"].str} · ${match["group"].str}", style = MfFont.of(12, true),
                    color = Cream.copy(alpha = 0.5f))
                Text("${match["home"].str} vs ${match["away"].str}", style = MfFont.of(18, true), color = Cream)
                val sc = match["score"]["final"]
                // The score line appears only once a final score exists.
                if (!sc.isNull) Text("${sc["home"]} : ${sc["away"]} · ${s2(match["status"].str)}", style = MfFont.caption)
            }
            // Three states: details ready, still loading (no data and not failed), or failed.
            if (info != null) {
                Column(horizontalAlignment = Alignment.End) {
                    Text(s, style = MfFont.of(22, true), color = GoldDeep)
                    if (info.mine) Text(s("MINE"), style = MfFont.of(10, true), color = MfGreen)
                }
            } else if (!failed) {
                // Still fetching the revision.
                SoonBadge(s)
            } else {
                // Show why the score is hidden.
                SoonBadge(ReviewLogic.failureReason(
                    userTier = s, refTier = r0["tier"].str, hasAnyRecord = false,
                    fetchedDetail = false, loadFailed = true), s)
            }
        }
        // quote line
        if (info?.line != null)
            Text(info.line, style = MfFont.of(16), color = Cream,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
            // Lock prompts show only once the fetched revision is known to have no rating.
            // While `data` is still null nothing is rendered here.
            else if (data != null && r0["tier"].str == "pro")
                // Pro refs without a quote get the pro prompt; other tiers get the failure reason.
                LockPrompt("notification.to.see.pro.quotes", nav)
            else if (data != null)
                LockPrompt(ReviewLogic.failureReason(
                    userTier = s, refTier = r0["tier"].str, hasAnyRecord = false,
                    fetchedDetail = false, loadFailed = true), nav)

        // Fetch failed: show the lock prompt for the failure reason.
        if (data == null && failed)
            LockPrompt(ReviewLogic.failureReason(
                userTier = s, refTier = r0["tier"].str, hasAnyRecord = false,
                fetchedDetail = false, loadFailed = true), nav)

        // AI judge panel.
        JudgePanel(group, r0, data, s, recordTiers, nav)
    }
}
