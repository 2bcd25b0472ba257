package com.welnorix.footmesh.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L

/**
 * A card for one review record: the match line, the headline, the pre-match judgment
 * next to the final score, the verdict chips and a row that opens the full review.
 */
@Composable
private fun ColumnScope.ReviewCard(
    archive: MarketArchive,
    key: String,
    play: String,
    entitlement: Entitlement,
    record: J,
    match: J,
    tiers: Set<String>,
    controller: NavHostController,
) {
    var detail by remember { mutableStateOf<J?>(null) }
    var failed by remember { mutableStateOf(false) }
    var retries by remember { mutableStateOf(0) }
    // The fetch restarts whenever key, play or retries changes, so bumping retries is what reruns
    // it.
    LaunchedEffect(key, play, retries) {
        runCatching { archive.reviewDetail(key) }.fold(
            onSuccess = { detail = it },
            onFailure = { failed = true }
        )
    }
    // Recomputed on every recomposition and null until the detail has loaded.
    val info = detail?.let { ReviewLogic.summarize(it, play, entitlement.tier) }
    Card(modifier = Modifier.fillMaxWidth(), padding = 12.dp) {
        Row {
            Text(
                (match.get("league").str ?: "") + " \u00b7 " + Dates.dayLabel(record.get("reviewDay").str ?: ""),
                modifier = Modifier.weight(1f),
                color = C.muted,
                fontSize = 11.sp,
            )
            Text(
                (match.get("home").str ?: "") + " \u2014 " + (match.get("away").str ?: ""),
                color = C.muted,
                fontSize = 11.sp,
            )
        }
        // Without a parsed review, show whether loading failed or is still running.
        Text(
            L(info?.headline ?: if (failed) "这份复盘暂时未能读取" else "正在核对原判断与赛果…"),
            color = C.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // info can only be non-null once detail is set, but detail is a delegated state property,
        // so the compiler cannot smart-cast it and the reads below use !!.
        if (info != null && detail != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text(L("赛前判断"), color = C.muted, fontSize = 10.sp)
                    Text(
                        L(info.judgment?.get("selection")?.str ?: "待补齐"),
                        color = C.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Text("\u2192", color = C.faint)
                Column {
                    Text(L("最终比分"), color = C.muted, fontSize = 10.sp)
                    // A missing score part shows a dash, so a home score of 2 with no away value
                    // renders "2 : —".
                    val home = detail!!.get("result").get("score").get("home").int ?: "\u2014"
                    val away = detail!!.get("result").get("score").get("away").int ?: "\u2014"
                    Text(
                        "$home : $away",
                        color = C.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.weight(1f))
                // Only an exact "pro" tier shows the badge; any other or missing tier is labelled
                // basic AI.
                if (record.get("tier").str == "pro") {
                    ProBadge()
                } else {
                    Text(
                        L("基础 AI"),
                        color = C.primary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            VerdictChips(info.verdicts)
            Text(L(info.explanation), color = C.muted, fontSize = 14.sp)
        }
        if (failed) {
            // Clearing failed first puts the headline back to the loading text while the new
            // attempt runs.
            TextButton(onClick = {
                failed = false
                retries = retries + 1
            }) {
                Text(L("重试"))
            }
        }
        // The row stays clickable while loading or after a failure; info is then null, so the
        // target comes from play alone.
        Row(
            modifier = Modifier.fillMaxWidth().clickable {
                // A missing url or revision still navigates, with an empty string passed to
                // reviewKey.
                val url = record.get("resource").get("url").str ?: ""
                val revision = record.get("resource").get("revision").str ?: ""
                // Prefer the judgment's own play; "all" falls back to the result play.
                val target = info?.judgment?.get("key")?.str ?: if (play == "all") "result" else play
                controller.navigate("review/" + reviewKey(url, revision, target))
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The combined case must come first, or the "pro" branch would catch cards that have
            // both tiers.
            Text(
                L(
                    when {
                        "ai" in tiers && "pro" in tiers -> "含基础与Pro复盘"
                        "pro" in tiers -> "含Pro复盘"
                        "ai" in tiers -> "含基础复盘"
                        else -> "赛前记录待补"
                    }
                ),
                modifier = Modifier.weight(1f),
                color = C.muted,
                fontSize = 12.sp,
            )
            Text(
                L("查看复盘") + " \u2192",
                color = C.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
