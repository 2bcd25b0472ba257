/*
 * Builds the home tab of a football match app in Compose, switching between a loading box, a
 * failure box with retry, and the home feed according to AppModel.phase. Once ready, the feed
 * reads the current match day and AppModel.index, then derives the lists it shows: up to 16 score
 * cards, a list of basic AI analyses, a Pro highlight, up to six news items and a collapsible set
 * of tool links. Every row opens a match tab through openMatch or a route through the nav
 * controller from LocalNav, and this file keeps no state of its own beyond two remembered toggles.
 */
package com.welnorix.footmesh.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.LocalNav
import com.welnorix.footmesh.openMatch
import com.welnorix.footmesh.core.AppModel
import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.Fmt
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.core.Library
import com.welnorix.footmesh.core.Names
import kotlinx.coroutines.launch

@Composable
fun HomeScreen() {
    // The retry runs in a scope tied to this composition, so a retry still in flight is cancelled
    // if the screen leaves the composition.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        TopBar("FootMesh", false, true, true)
        when (val p = AppModel.phase) {
            AppModel.Phase.Loading -> StateBox(true)
            is AppModel.Phase.Failed -> StateBox(false, p.message) { scope.launch { AppModel.loadHomeModel() } }
            AppModel.Phase.Ready -> HomeContent()
        }
    }
}

@Composable
private fun HomeContent() {
    val nav = LocalNav.current
    val day = AppModel.currentDate
    val index = AppModel.index
    // The catalog's own entry list for the day is used when present; only when that node is null
    // does it fall back to AppModel.entries for the same day.
    val entries = if (index.get("catalogs").get(day).get("entries").isNull) AppModel.entries(day)
        else index.get("catalogs").get(day).get("entries").array
    val favs = Library.favorites
    // Booleans sort with true above false, so favourites come first and, within each group,
    // matches whose phase is live come next.
    val base = compareByDescending<J> { favs.contains(it.get("id").str) }
        .thenByDescending { LiveLogic.state(it).phase == "live" }
    // Ties are broken by earliest kickoff; an unparsable or missing kickoff maps to Long.MAX_VALUE
    // and sinks to the end. For example, a favourite upcoming match sorts ahead of a live
    // non-favourite, which sorts ahead of a 15:00 kickoff, which sorts ahead of one with no
    // kickoff. Only the first 16 are kept.
    val scoreCards = entries.sortedWith(base.thenBy { Dates.parse(it.get("kickoff").str)?.epochSecond ?: Long.MAX_VALUE }).take(16)
    // Index matches are listed before the day's entries, so when both hold the same id, distinctBy
    // keeps the index copy. Days are compared as strings, and later days are dropped. Items with a
    // null id all share one key, so only the first of them survives.
    val latest = (index.get("matches").array + entries)
        .filter { Dates.readerDay(it) <= day }
        .filter { it.get("contentAvailability").get("basicAI").truthy && !it.get("resources").get("view").isNull }
        .distinctBy { it.get("id").str }
        .sortedWith(compareByDescending { Dates.readerDay(it) })
    // Headlines come from the day's catalog when that node exists; otherwise the global news list
    // is used, capped at six items either way.
    val news = (if (index.get("catalogs").get(day).get("headlines").isNull) index.get("news")
        else index.get("catalogs").get(day).get("headlines")).array.take(6)
    // Feeds the tool links further down. When both lists are empty it is null, and the tools
    // section then stays empty even when expanded.
    val featured = scoreCards.firstOrNull() ?: latest.firstOrNull()
    // Both toggles are remembered only for this composition and reset to collapsed when the screen
    // leaves it.
    var allLatest by remember { mutableStateOf(false) }
    var showTools by remember { mutableStateOf(false) }
    // Pro surfaces
    val pro = (index.get("matches").array + entries)
        .filter { it.get("contentAvailability").get("readableProRoles").array.mapNotNull { r -> r.str }.contains("chief") }
        .sortedWith(compareByDescending<J> { Dates.readerDay(it) == day }.thenByDescending { Dates.parse(it.get("kickoff").str)?.epochSecond ?: 0L })

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                Text(L("比赛日"), color = C.muted, fontSize = 12.sp)
                Text(Dates.dayLabel(day), color = C.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            // Counts every entry for the day, not just the 16 cards that are actually shown.
            Text(Dates.zoned("${entries.size}场比赛 · 北京时间"), color = C.muted, fontSize = 12.sp)
        }
        PromoBanner("home_top")
        Section("比赛速览", actionText = "全部赛程") { nav.navigate("matches") }
        // The note is shown in addition to the scroll row, which is then empty.
        if (scoreCards.isEmpty()) Note("本比赛日暂无赛程。")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top) {
            scoreCards.forEach { m -> ScoreCard(m) { nav.openMatch(m.get("id").str ?: "", "live") } }
        }
        // Only the top Pro candidate is passed on. Candidates for the current day rank first, then
        // the newest kickoff; a missing kickoff counts as 0, so it ranks last.
        ProFeatured(pro.firstOrNull(), day)
        Section("基础 AI", "赛前赛果概率")
        if (latest.isEmpty()) Note("本比赛日暂无基础 AI 分析。")
        // Collapsed, the list shows three rows; the toggle below appears only when there are more.
        // With five analyses, for example, its label offers the remaining 2.
        val shown = if (allLatest) latest else latest.take(3)
        shown.forEach { BasicAiRow(it) { nav.openMatch(it.get("id").str ?: "", "analysis") } }
        if (latest.size > 3) TextButton(onClick = { allLatest = !allLatest }) {
            Text(if (allLatest) L("收起列表") else L("查看其余 ${latest.size - 3} 场分析"))
        }
        Section("资讯精选", actionText = "更多资讯") { nav.navigate("news") }
        if (news.isEmpty()) Note("本比赛日暂无可读报道，可到资讯中心查看已有内容。")
        news.forEach { NewsLine(it) }
        // 探索更多
        Card {
            Row(Modifier.fillMaxWidth().clickable { showTools = !showTools }, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(L(if (showTools) "收起功能目录" else "探索更多"), color = C.ink, fontWeight = FontWeight.SemiBold)
                    Text(L("基础数据与更多阅读入口"), color = C.muted, fontSize = 12.sp)
                }
                Text(if (showTools) "˄" else "˅", color = C.muted)
            }
            // The tools use the featured match's id, falling back to an empty string; the review
            // and news links do not depend on any match.
            if (showTools && featured != null) {
                val fid = featured.get("id").str ?: ""
                Text(L("基础工具"), color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Each second element is the tab key that openMatch receives for the featured
                // match.
                listOf("实力对比" to "data", "阵容与伤停" to "lineup", "赔率与变赔" to "odds", "发布会与伤停" to "intel", "赛况" to "live").forEach { (label, key) ->
                    LinkRow(label) { nav.openMatch(fid, key) }
                }
                LinkRow("赛后复盘") { nav.navigate("reviews") }
                LinkRow("资讯中心") { nav.navigate("news") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L("基础可查数据，Pro 进一步读懂比赛。"), color = C.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = { nav.navigate("me") }) { Text(L("Pro 用户")) }
        }
    }
}

/**
 * Pro highlight card. With a match it shows that match's day (dashes turned into dots), tags
 * whether that day is the current one, and offers a button that opens the match's Pro tab. With
 * null it shows a fixed message and no button.
 */
@Composable
private fun ProFeatured(m: J?, day: String) {
    val nav = LocalNav.current
    val shape = RoundedCornerShape(12.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(C.proSurface).border(1.dp, C.proBorder, shape).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("PRO", color = C.proAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
                modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(C.proSelected).padding(horizontal = 8.dp, vertical = 3.dp))
            Text(L("深度分析"), color = C.proInk, fontSize = 14.sp, modifier = Modifier.weight(1f))
            Text(m?.let { "${Dates.readerDay(it).replace("-", ".")} · ${if (Dates.readerDay(it) == day) L("本比赛日") else L("历史实例")}" } ?: L("分析实例"),
                color = C.proAccent, fontSize = 11.sp)
        }
        if (m != null) {
            val id = m.get("id").str ?: ""
            Text("${Names.team(m, "home")}  vs  ${Names.team(m, "away")}", color = C.proInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(L("这场比赛的综合判断"), color = C.proInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Button(onClick = { nav.openMatch(id, "pro") }, modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = C.accent)) {
                Text(L("Pro 用户 进入"))
            }
        } else {
            Text(L("先了解一场比赛，再做判断"), color = C.proInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(L("暂未提供可读综合推荐，基础数据仍可查看。"), color = C.proInk.copy(alpha = .8f), fontSize = 13.sp)
        }
    }
}

/**
 * Section header: the title takes all spare width. The trailing text and the action button each
 * appear only when their argument is non-null, and onAction defaults to doing nothing.
 */
@Composable
private fun Section(title: String, trailing: String? = null, actionText: String? = null, onAction: () -> Unit = {}) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(L(title), color = C.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        if (trailing != null) Text(L(trailing), color = C.muted, fontSize = 12.sp)
        if (actionText != null) TextButton(onClick = onAction) { Text("${L(actionText)} ›", fontSize = 13.sp) }
    }
}

/**
 * Fixed-width match card for the horizontal strip. LiveLogic.state supplies the phase, label,
 * clock and per-side score, and the whole card calls onClick.
 */
@Composable
fun ScoreCard(e: J, onClick: () -> Unit) {
    val st = LiveLogic.state(e)
    Column(
        Modifier.width(210.dp).clip(RoundedCornerShape(12.dp)).background(C.surface)
            .border(1.dp, C.line, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Text(Names.competition(e), color = C.muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // Before kickoff the corner shows the kickoff time; otherwise it shows the localised
            // label, plus the clock when one is present. Only the live phase gets the live colour.
            Text(if (st.phase == "upcoming") Dates.time(e.get("kickoff").str) else L(st.label) + (st.clock?.let { " $it" } ?: ""),
                color = if (st.phase == "live") C.live else C.muted, fontSize = 11.sp)
        }
        listOf("home", "away").forEach { side ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Crest(e.get("${side}_logo").str, 22.dp)
                Text(Names.team(e, side), color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // A side with no score shows as empty text, so upcoming matches show team names
                // only.
                Text(st.score.get(side).str ?: "", color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun BasicAiRow(m: J, onClick: () -> Unit) {
    Card(modifier = Modifier.clickable(onClick = onClick)) {
        Row {
            Text(Names.competition(m), color = C.muted, fontSize = 11.sp, modifier = Modifier.weight(1f))
            Text("${Dates.readerDay(m).replace("-", ".")} ${Dates.time(m.get("kickoff").str)}", color = C.muted, fontSize = 11.sp)
        }
        Text("${Names.team(m, "home")} vs ${Names.team(m, "away")}", color = C.ink, fontWeight = FontWeight.SemiBold)
        // Non-numeric probability items are dropped. The bar is drawn only when exactly three
        // numbers remain, which also meets ProbabilityBar's need for three indices; otherwise a
        // text prompt is shown.
        val p = m.get("contentAvailability").get("basicProbability").array.mapNotNull { it.num }
        if (m.get("contentAvailability").get("basicAI").truthy && p.size == 3) ProbabilityBar(p)
        else Text("${L("查看基础 AI 概率")} ›", color = C.primary, fontSize = 13.sp)
    }
}

@Composable
fun ProbabilityBar(p: List<Double>) {
    // A zero or negative sum falls back to 1.0, so the division below can never be by zero.
    val total = p.sum().takeIf { it > 0 } ?: 1.0
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(50)), verticalAlignment = Alignment.Top) {
            val colors = listOf(Color(0xFF3478D5), Color(0xFFB6C4D8), Color(0xFFE49A73))
            // Zero or negative values get no segment, since Compose rejects non-positive weights.
            // Each segment's width is its share of the total: for example, 50, 30 and 20 give
            // weights 0.5, 0.3 and 0.2.
            colors.forEachIndexed { i, c -> if (p[i] > 0) Box(Modifier.weight((p[i] / total).toFloat()).fillMaxHeight().background(c)) }
        }
        Row(verticalAlignment = Alignment.Top) {
            // The labels print each raw value followed by a percent sign, not its share of total,
            // so the inputs are read as percentages already.
            listOf("主胜" to p[0], "平局" to p[1], "客胜" to p[2]).forEach { (l, v) ->
                Text("${L(l)} ${Fmt.n(v, 1)}%", color = C.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun NewsLine(a: J) {
    val ctx = LocalContext.current
    // The click does nothing when the item has no url; otherwise it opens the link with an
    // ACTION_VIEW intent.
    Card(modifier = Modifier.clickable(onClick = {
        a.get("url").str?.let { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
    })) {
        Text(a.get("title").str ?: "", color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        (a.get("summary").str ?: a.get("excerpt").str)?.let {
            Text(it, color = C.muted, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        // The publisher falls back to the source. An empty formatted date is turned into null, so
        // listOfNotNull drops it and no stray separator appears; with neither value, the meta line
        // is empty.
        val meta = listOfNotNull(a.get("publisher").str ?: a.get("source").str, Dates.dateTime(a.get("published_at").str).ifEmpty { null })
            .joinToString(" · ")
        Text(meta, color = C.faint, fontSize = 11.sp)
    }
}
