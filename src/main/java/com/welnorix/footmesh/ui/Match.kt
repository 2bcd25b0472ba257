/*
 * Renders a match detail screen: a top bar with a favorite star, a gradient header with score,
 * phase and venue facts, a tab strip, and a scrolling body. MatchScreen looks up the match and
 * keeps one MatchData store per id. It sets the first tab, odds market and analysis sub-page from
 * the page argument, and an effect loads the store. The body shows a spinner, an error with retry,
 * or the content for the selected tab. BasicAI and ProLock fill the analysis tab.
 */
package com.welnorix.footmesh.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.LocalNav
import com.welnorix.footmesh.core.Account
import com.welnorix.footmesh.core.AppModel
import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.Fmt
import com.welnorix.footmesh.core.I18n
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.core.Library
import com.welnorix.footmesh.core.Names
import com.welnorix.footmesh.ui.MatchData.Phase
import kotlinx.coroutines.launch

/**
 * Each pair is a tab key and its label. The key is what `tab` holds and what the Ready branch in
 * MatchScreen switches on, so a key with no branch there shows an empty body. The label is used
 * for the top bar title.
 */
private val tabs = listOf("analysis" to "分析", "data" to "数据", "lineup" to "阵容", "odds" to "赔率", "intel" to "情报", "live" to "赛况")
@Composable
fun MatchScreen(id: String, page: String) {
  val match = AppModel.entry(id)
  // Keyed on id, so opening another match builds a fresh store instead of showing the previous
  // match's data. Plain remember is not saved across recreation, unlike the saveable tab state
  // below.
  val store = remember(id) { MatchData() }
  val scope = rememberCoroutineScope()
  // Deep-link pages map onto the top-level tabs
  var tab by rememberSaveable(id) {
    // rememberSaveable(id) reads page only when the id is new. A later page change for the same id
    // does not move the tab. For example, page "h2h" opens "data", and "pro" falls to "analysis".
    mutableStateOf(when (page) {
      "odds", "odds-ah", "odds-ou", "odds-1x2" -> "odds"
      "data", "league", "schedule", "statistics", "h2h", "form", "strength" -> "data"
      "lineup" -> "lineup"
      "live" -> "live"
      "intel", "match-news" -> "intel"
      else -> "analysis"
    })
  }
  // For example, page "odds-ah" gives tab "odds" with the Handicap market. Any other page,
  // including "odds", starts on OneXTwo.
  var market by rememberSaveable(id) { mutableStateOf(when (page) { "odds-ah" -> OddsMarket.Handicap; "odds-ou" -> OddsMarket.Totals; else -> OddsMarket.OneXTwo }) }
  // Together with the tab mapping above, page "pro" opens the analysis tab on its Pro sub-page.
  var analysisPage by rememberSaveable(id) { mutableStateOf(if (page == "pro") "pro" else "ai") }
  // The effect restarts when the id, Pro status or locale changes, so any of these reloads the
  // store. Inside the coroutine the steps run in order, so lastRead is set and syncLive starts
  // only after load returns.
  if (match != null) LaunchedEffect(id, AppModel.pro, I18n.locale) { store.load(match); Library.lastRead = id; store.syncLive(match) }
  Column(Modifier.fillMaxSize()) {
    // The title is the selected tab's label, falling back to "比赛" if no key matches. The subtitle
    // is null when the match is missing.
    TopBar(
      L(tabs.firstOrNull { it.first == tab }?.second ?: "比赛"),
      true,
      subtitle = match?.let { Names.team(it, "home") + " — " + Names.team(it, "away") + " · " + Dates.dateTime(it["kickoff"].str) },
      actions = {
        IconButton(onClick = { Library.toggle(id) }) {
          // Favorite status is read each time, so the icon, its description and the amber tint all
          // follow the toggle.
          Icon(if (Library.isFavorite(id)) Icons.Filled.Star else Icons.Outlined.StarOutline, contentDescription = L(if (Library.isFavorite(id)) "取消关注" else "关注"), tint = if (Library.isFavorite(id)) Color(0xFFE0A100) else C.onNavy)
        }
      },
    )
    // return@Column leaves only this column's content, so the top bar stays visible while the
    // header, tabs and body are skipped.
    if (match == null) { StateBox(text = L("这场比赛暂时没有已保存资料。")); return@Column }
    MatchHeader(match, store.live)
    DetailTabs(tabs, tab) { tab = it }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
      // Loading and Failed are matched by type and Ready by equality. Ready's inner when has no
      // else branch, so an unknown tab renders nothing.
      when (store.phase) {
        is Phase.Loading -> StateBox(loading = true)
        is Phase.Failed -> StateBox(text = (store.phase as Phase.Failed).message, action = { store.phase = Phase.Loading; scope.launch { store.load(match) } })
        Phase.Ready -> when (tab) {
          "analysis" -> {
            // The league id is passed as a string, or null when the match has none.
            PromoBanner("match_detail", id, match["league_id"].int?.toString())
            Segmented(listOf("ai" to "基础 AI", "pro" to "Pro 分析"), analysisPage) { analysisPage = it }
            // onPro lets the basic view jump to the Pro sub-page without changing the tab.
            if (analysisPage == "ai") BasicAI(match, store.view, onPro = { analysisPage = "pro" }) else ProLock(match)
          }
          "data" -> DataTab(match, store.view, store.base, store.statistics, store.extras)
          "lineup" -> LineupTab(match, store.view, store.live)
          "odds" -> { OddsView(store.companies, store.current, market, onMarket = { market = it }); Spacer(Modifier.height(12.dp)); MoreMarkets(store.extras) }
          "intel" -> IntelTab(match, store.view, store.newsZh, store.newsEn)
          "live" -> LiveTab(match, store.live, onLineup = { tab = "lineup" })
        }
      }
    }
  }
}
/**
 * Builds the header from LiveLogic.state, which combines the saved entry with the store's live
 * data. It shows the competition, both teams around a score column, and a venue and referee row
 * under a thin divider.
 */
@Composable fun MatchHeader(entry: J, live: J) {
  val state = LiveLogic.state(entry, live)
  Column(Modifier.fillMaxWidth().background(Brush.linearGradient(listOf(Color(0xFF183E69), Color(0xFF24568A))))) {
    Column(Modifier.fillMaxWidth().padding(start = 17.dp, top = 12.dp, end = 17.dp, bottom = 14.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Text(Names.competition(entry), color = Color(0xFFC5D7EB), fontSize = 11.sp, maxLines = 1)
      Row(verticalAlignment = Alignment.CenterVertically) {
        HeaderTeam(entry, "home", Modifier.weight(1f))
        Column(Modifier.widthIn(min = 96.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {
          val home = state.score["home"].int; val away = state.score["away"].int
          // The score shows only when both sides have a number, for example "2 : 1". Otherwise an
          // upcoming match shows "VS" and every other phase shows a dash.
          Text(text = if (home != null && away != null) "$home : $away" else if (state.phase == "upcoming") "VS" else "—", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
          // Live matches add the clock after the label when it is present. Other non-upcoming
          // phases show the label in a quieter colour, and upcoming matches show none.
          if (state.phase == "live") Text(L(state.label) + (state.clock?.let { " $it" } ?: ""), color = Color(0xFFFF9AA4), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
          else if (state.phase != "upcoming") Text(L(state.label), color = Color(0xFFC5D7EB), fontSize = 11.sp)
          Text(Dates.dateTime(entry["kickoff"].str), color = Color.White, fontSize = 11.sp)
          Text(Dates.zoneLabel, color = Color(0xFFC5D7EB), fontSize = 10.sp)
          val halfHome = state.halftime["home"].int; val halfAway = state.halftime["away"].int
          // The half-time line needs a started phase and both half-time numbers, for example "半场
          // 1:0" with the prefix passed through L.
          if (state.phase != "upcoming" && halfHome != null && halfAway != null) Text("${L("半场")} $halfHome:$halfAway", color = Color(0xFFC5D7EB), fontSize = 10.sp)
        }
        HeaderTeam(entry, "away", Modifier.weight(1f))
      }
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.12f)))
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
      val venue = entry["venue"]
      // The venue may be an object with a name or a plain string. The name is tried first, then
      // the string, then a placeholder.
      Fact("场地", venue["name"].str ?: venue.str ?: L("暂未提供"), Modifier.weight(1f))
      Fact("裁判", entry["referee"].str ?: L("暂未公布"), Modifier.weight(1f))
    }
  }
}
/**
 * The logo key is built from the side, so "home" reads "home_logo".
 */
@Composable private fun HeaderTeam(match: J, side: String, modifier: Modifier) = Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(7.dp)) {
  Crest(match[side + "_logo"].str, 34.dp)
  Text(Names.team(match, side), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 2)
}
/**
 * Only the label goes through L. The value is shown as given on one line, with an ellipsis if it
 * is too long.
 */
@Composable private fun Fact(label: String, value: String, modifier: Modifier) = Row(modifier, horizontalArrangement = Arrangement.Center) {
  Text(L(label) + "  ", color = Color(0xFFC5D7EB), fontSize = 11.sp, maxLines = 1)
  Text(value, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
/**
 * Shows the saved basic prediction: three outcome percentages with a bar, expected goals per side,
 * the most likely score, and the saved explanation with collapsible details and risk notes.
 */
@Composable fun BasicAI(entry: J, view: J, onPro: () -> Unit) {
  val basic = view["basic"]; val analysis = view["basicAnalysis"]
  // The early return comes before the remember calls, so an empty basic object renders only the
  // message.
  if (basic.obj.isEmpty()) { StateBox(text = L("本场尚未保存基础 AI 分析") + "\n" + L("可以继续查看本场数据和 Pro 已保存结果。")); return }
  // Both toggles use plain remember, so they start collapsed again after recreation.
  var detailsOpen by remember { mutableStateOf(false) }; var riskNotesOpen by remember { mutableStateOf(false) }
  Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
    Column { Text("FootMesh AI", color = C.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold); Text("${L("生成于")} ${Dates.dateTime(basic["generatedAt"].str)}", color = C.muted, fontSize = 12.sp) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // Each value gets two decimals and a "%" suffix, so the stored numbers are shown directly as
      // percentages.
      listOf("homeWinProbability" to "主胜", "drawProbability" to "平局", "awayWinProbability" to "客胜").forEach { (key, label) ->
        Column(Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(C.surface).border(1.dp, C.line, RoundedCornerShape(10.dp)).padding(vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(Fmt.n(basic[key].num, 2) + "%", color = C.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold); Text(L(label), color = C.muted, fontSize = 12.sp) }
      }
    }
    // Missing probabilities become 0.0 for the bar, while the cells above pass the nullable value
    // to Fmt.n.
    ProbabilityBar(listOf(basic["homeWinProbability"].num ?: 0.0, basic["drawProbability"].num ?: 0.0, basic["awayWinProbability"].num ?: 0.0))
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) { Text(Names.team(entry, "home"), color = C.muted, fontSize = 12.sp); Text(Fmt.n(basic["homeExpectedGoals"].num, 2), color = C.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold) }
      Text(L("预期进球"), color = C.muted, fontSize = 12.sp)
      Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) { Text(Names.team(entry, "away"), color = C.muted, fontSize = 12.sp); Text(Fmt.n(basic["awayExpectedGoals"].num, 2), color = C.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold) }
    }
    Block("比分候选") { Text(basic["mostLikelyScore"].str ?: "—", color = C.ink, fontSize = 32.sp, fontWeight = FontWeight.Bold); Text(L("最高单项比分不等于最可能赛果方向，候选组合需一起看。"), color = C.muted, fontSize = 14.sp) }
    if (analysis.obj.isNotEmpty()) Block("基础 AI 的原解释") {
      // A provider of "template" picks the template label. The generation time is added only when
      // present.
      Text(L(if (analysis["provider"].str == "template") "已保存模板解释" else "已保存基础 AI 输出") + (analysis["generatedAt"].str?.let { " · ${Dates.dateTime(it)}" } ?: ""), color = C.muted, fontSize = 12.sp)
      analysis["headline"].str?.let { Text(L(it), color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
      analysis["summary"].str?.let { Text(L(it), color = C.ink, fontSize = 14.sp) }
      TextButton(onClick = { detailsOpen = !detailsOpen }, contentPadding = PaddingValues(0.dp)) { Text(L("完整基础 AI 解释") + if (detailsOpen) " ▴" else " ▾") }
      // Paragraphs appear only when expanded. Entries with no string pass an empty string to L.
      if (detailsOpen) analysis["paragraphs"].array.forEach { Text(L(it.str ?: ""), color = C.ink, fontSize = 14.sp) }
      analysis["riskNote"].str?.let { Note(it) }
    }
    TextButton(onClick = { riskNotesOpen = !riskNotesOpen }, contentPadding = PaddingValues(0.dp)) { Text(L("说明与风险") + if (riskNotesOpen) " ▴" else " ▾") }
    if (riskNotesOpen) Text(L(basic["qualityMessage"].str ?: ""), color = C.ink, fontSize = 14.sp)
    // This link calls the same onPro callback, switching to the Pro sub-page.
    LinkRow(L("查看 Pro 三玩法推荐"), pro = true, onPro)
  }
}
/**
 * Card for the Pro sub-page. It explains whether a Pro analysis is saved and offers one next step
 * based on Pro status, saved resources and sign-in.
 */
@Composable fun ProLock(entry: J) {
  val context = LocalContext.current
  val nav = LocalNav.current
  Card(Modifier, true) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Text(L("Pro 解读"), color = C.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
      // The "not saved" text appears only when proLocked is not truthy and either the user is not
      // Pro or no report exists. For example, a non-Pro user viewing a proLocked match sees the
      // "saved" text.
      Text(L(if (!entry["proLocked"].truthy && (!AppModel.pro || entry["resources"]["report"].isNull)) "本场暂未保存 Pro 分析。" else "本场已保存 Pro 分析，包括三玩法推荐、球员对位与市场解读。当前数据、阵容、赔率与基础 AI 仍可阅读。"), color = C.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
      // A missing id becomes an empty string before it goes into the Pro page route.
      val id = entry["id"].str ?: ""
      when {
        // The first true branch wins. A Pro user with readable roles or a report can open the Pro
        // page, and && binds tighter than ||. Otherwise a signed-out user gets sign-in, and a
        // signed-in non-Pro user gets the benefits page. A Pro user with neither roles nor a
        // report sees no button.
        AppModel.pro && entry["contentAvailability"]["readableProRoles"].array.isNotEmpty() || AppModel.pro && !entry["resources"]["report"].isNull -> Button(onClick = { nav.navigate(proPageUrl(id)) }) { Text(L("查看 Pro 分析")) }
        !Account.signedIn -> Button(onClick = { nav.navigate("signin") }) { Text(L("登录 / 注册")) }
        !AppModel.pro -> Button(onClick = { nav.navigate("pro-benefits") }) { Text(L("查看 Pro 方案")) }
      }
    }
  }
}
