package com.welnorix.footmesh.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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

import com.welnorix.footmesh.LocalNav
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ReviewDetailScreen(key: String) {
    // key 按行拆分：url、rev、初始维度
    val parts = Uri.decode(key).split("\n")
    // Missing lines fall back to an empty url or rev, and the starting tab to "result".
    val url = parts.getOrElse(0) { "" }
    val rev = parts.getOrElse(1) { "" }
    var tab by remember { mutableStateOf(parts.getOrElse(2) { "result" }) }
    var data by remember { mutableStateOf<J?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val nav = LocalNav.current

    // Keyed on key, so the load reruns only when the key changes, not when the tab is switched.
    // The fetch runs on the IO dispatcher, and any exception sets error, with a fixed text if the
    // message is null.
    LaunchedEffect(key) {
        try { data = withContext(Dispatchers.IO) { loadReviewDetail(url, rev) } }
        catch (ex: Exception) { error = ex.message ?: L("这份复盘暂时未能读取") }
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(L("比赛复盘"), true)

        // Copied into a local so the smart cast to non-null holds; data is a delegated var and
        // cannot be smart-cast itself.
        val loaded = data
        when {
            loaded != null -> {
                val match = loaded["match"]
                val score = loaded["result"]["score"]
                // Rebuilt on every recomposition from the current tab, so switching the tab
                // changes the headline, verdicts and events.
                val info = ReviewLogic.info(loaded, tab)
                // 只有用户实际选过的维度才进入横向切换。
                val judgedTabs = loaded["judgments"].array
                    .filter { !it["selection"].str.isNullOrEmpty() }
                    .mapNotNull { it["key"].str }

                Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Card(accented = loaded["tier"].str == "pro") {
                        reviewCardBody(loaded, match, score, this)
                    }
                    // Shown only when at least two dimensions were actually chosen. Unknown keys
                    // are labelled with the raw key.
                    if (judgedTabs.size > 1) {
                        Segmented(
                            judgedTabs.map {
                                it to (mapOf("result" to "胜平负", "handicap" to "让球", "goals" to "进球数")[it] ?: it)
                            },
                            tab,
                            { tab = it },
                        )
                    }

                    Text(L(info.headline), color = C.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    Text(L(info.explanation), color = C.ink, fontSize = 14.sp)
                    VerdictChips(info.verdicts)

                    if (info.events.isNotEmpty()) {
                        Card {
                            Text(L("比赛转折"), color = C.ink, fontWeight = FontWeight.SemiBold)
                            info.events.forEach { ev ->
                                val isPivot = ev.e["index"].int == info.pivot
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Text("${ev.e["minute_label"].str ?: ""}′", color = C.muted,
                                        modifier = Modifier.width(40.dp), fontSize = 14.sp)
                                    Column {
                                        // 比分取自 score.home/away，结果方向取自 before/after。
                                        val hs = ev.e["score"]["home"].int ?: 0
                                        val awayScore = ev.e["score"]["away"].int ?: 0
                                        // The event's side value is used as a key into match to
                                        // get the team name; a missing side looks up the empty key
                                        // and shows nothing.
                                        val scoringTeam = match[ev.e["side"].str ?: ""].str ?: ""
                                        val scorer = ev.e["player"]["name"].str ?: ""
                                        // Matches the exact detail strings; any other detail adds
                                        // no suffix.
                                        val own = if (ev.e["detail"].str == "Own Goal") " " + L("乌龙") else ""
                                        val pen = if (ev.e["detail"].str == "Penalty") " " + L("点球") else ""
                                        Text(
                                            "$hs:$awayScore  $scoringTeam  $scorer$own$pen",
                                            color = C.ink, fontSize = 14.sp,
                                        )
                                        // A pivot takes precedence over a lead change, so one row
                                        // never gets both tags.
                                        val tag = when {
                                            isPivot -> "关键比分节点"
                                            ev.leadChanged -> "领先状态改变"
                                            else -> "进球"
                                        }
                                        Text(
                                            "${L(tag)} · ${L(ev.before)} → ${L(ev.after)}",
                                            color = if (isPivot) C.primary else C.muted,
                                            fontSize = 12.sp,
                                        )
                                    }
                                }
                            }
                            Text(
                                L("中途比分仅用于解释判断如何变化，不表示提前结算，也不表示模型当时已更新。"),
                                color = C.faint, fontSize = 12.sp,
                            )
                        }
                    }

                    // Shown only for non-pro tiers, and only when the probability object has
                    // entries.
                    if (loaded["tier"].str != "pro" && !loaded["probability"].obj.isEmpty()) {
                        Card {
                            Text(L("模型当时给出了什么？"), color = C.ink, fontWeight = FontWeight.SemiBold)
                            val h = loaded["probability"]["homeWin"].num
                            val d = loaded["probability"]["draw"].num
                            val a = loaded["probability"]["awayWin"].num
                            // All three values must be present. Each is scaled to a percentage, so
                            // 0.45 is drawn as 45.
                            if (h != null && d != null && a != null) ProbabilityBar(listOf(h * 100, d * 100, a * 100))
                            Text(
                                "${L("最可能比分")} ${loaded["probability"]["mostLikelyScore"].str ?: L("未提供")} → ${L("实际")} ${score["home"].int ?: 0}:${score["away"].int ?: 0}",
                                color = C.ink, fontSize = 14.sp,
                            )
                            Text(
                                L("赛前概率，不是赛中变化；一次结果不能检验概率是否长期准确。"),
                                color = C.faint, fontSize = 12.sp,
                            )
                        }
                    }

                    // 推演原文优先使用判断自己的留底；没有时回退到赛前推演。
                    val reasoning = info.judgment?.get("reasoning")?.str
                        ?: loaded["preReasoning"].str ?: ""
                    // When both the judgment's reasoning and preReasoning are absent, the toggle
                    // is hidden.
                    if (reasoning.isNotEmpty()) {
                        // Starts collapsed each time this block first enters composition.
                        var expanded by remember { mutableStateOf(false) }
                        TextButton({ expanded = !expanded }, contentPadding = PaddingValues(0.dp)) {
                            Text(L("阅读该项判断的完整原文") + if (expanded) " ▴" else " ▾")
                        }
                        if (expanded) Text(reasoning, color = C.ink, fontSize = 14.sp)
                    }

                    if (loaded["tier"].str == "pro") {
                        Column {
                            Text(L("还不能证明"), color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(
                                L("控球或 xG 差异是否由特定战术、换人或伤情造成。现有证据能指出推演断在哪，不能代替完整录像解释。"),
                                color = C.muted, fontSize = 12.sp,
                            )
                        }
                    }
                    LinkRow(L("打开比赛"), onClick = { openMatchFromReview(nav, match) })
                }
            }
            // Reached only while data is still null, so a successful load always wins over an
            // earlier error.
            error != null -> StateBox(error = error)
            else -> StateBox(loading = true)
        }
    }
}
