/*
 * Shows the saved news for one match day. For each news source in that day's catalog, it loads the
 * packet for the current language and merges the per-fixture data into packets. From packets and
 * the day's entries it builds two sorted lists: highlights, the facts from Prematch.brief, and
 * articles, the saved items tagged as before or after kickoff. The day picker, search field and
 * chips filter the articles, and visibleCount shows both lists 12 rows at a time. Setting selected
 * opens a bottom sheet that renders Article, and HighlightRow, NewsRow, marker, title and
 * bodyLabel draw and label the single cards.
 */
package com.welnorix.footmesh.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.core.AppModel
import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.I18n
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.core.Names
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewsScreen() {
    // Catalog keys sorted in descending string order; the day dropdown lists them in this same
    // order.
    val days = AppModel.index.get("catalogs").obj.keys.sortedDescending()
    // The first day is AppModel.currentDate if it is a catalog key, otherwise the first key in
    // days; with no catalogs at all it falls back to an empty string.
    var day by remember {
        mutableStateOf(if (days.contains(AppModel.currentDate)) {
            AppModel.currentDate
        } else {
            days.firstOrNull().orEmpty()
        })
    }
    var filter by remember { mutableStateOf("all") }
    var keyword by remember { mutableStateOf("") }
    // This is keyed on day, filter and keyword, so any change to one of them resets paging to 12
    // rows. The highlights list and the article list share this counter.
    var visibleCount by remember(day, filter, keyword) { mutableStateOf(12) }
    // Maps a fixture id to that fixture's data, merged across all sources for the day.
    var packets by remember { mutableStateOf<Map<String, J>>(emptyMap()) }
    var loading by remember { mutableStateOf(false) }
    var expanded by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<J?>(null) }
    // Any locale starting with "zh" reads the "zh-CN" variant of each endpoint; every other locale
    // reads "en".
    val language = if (I18n.locale.startsWith("zh")) "zh-CN" else "en"
    val packetResource = AppModel.index
    // Runs again when the day, language or index object changes; Compose cancels the previous run,
    // so a load for an earlier day stops at its next suspension point instead of finishing.
    LaunchedEffect(day, language, packetResource) {
        loading = true
        val catalog = AppModel.index.get("catalogs").get(day)
        // A catalog with no newsSources array is read as having one source, its "news" value.
        val sources = catalog.get("newsSources").array
            .ifEmpty { listOf(catalog.get("news")) }
        // Holds the selected day plus every string in sourceDays; a packet whose "date" is not in
        // this set is dropped whole.
        val allowedDays = buildSet {
            add(day)
            catalog.get("sourceDays").array.forEach { it.str?.let(::add) }
        }
        val merged = linkedMapOf<String, J>()
        // Endpoints with no entry for the current language are skipped, as are loads that yield
        // null; the loading itself runs on the IO dispatcher.
        sources.forEach { endpoint ->
            val packet = endpoint.get(language).takeUnless { it.isNull }
                ?.let { withContext(Dispatchers.IO) { NewsSavedLoader(it)(this) } } ?: return@forEach
            if (packet.get("date").str.orEmpty() in allowedDays) {
                // putIfAbsent lets the earlier source win: if sources A and B both carry fixture
                // "x", A's value is kept and B's is ignored.
                packet.get("fixtures").obj.forEach { (id, value) -> merged.putIfAbsent(id, value) }
            }
        }
        packets = merged
        loading = false
    }
    // Read on every recomposition, but the two remember blocks below only recompute when packets
    // or day change.
    val entries = AppModel.index.get("catalogs").get(day).get("entries").array
    // Flattens the packet items of every entry into one list. Each item gets a "match" copy of its
    // entry with display names for home, away and league, plus a "stage" tag. The list is sorted
    // newest first, and items without a parsable published_at sort as if published at the epoch,
    // so they sink to the end.
    val articles = remember(packets, day) {
        // Shared across all entries, so an item that appears under two fixtures is kept only under
        // the first entry in catalog order.
        val seen = mutableSetOf<String>()
        entries.flatMap { entry ->
            val reference = entry
                .with("home", J.S(Names.team(entry, "home")))
                .with("away", J.S(Names.team(entry, "away")))
                .with("league", J.S(Names.competition(entry)))
            packets[entry.get("id").str.orEmpty()]?.get("items")?.array.orEmpty()
                .mapNotNull { item ->
                    val identity = item.get("id").str ?: item.get("url").str.orEmpty()
                    if (!seen.add(identity)) return@mapNotNull null
                    val published = Dates.parse(item.get("published_at").str)
                    val kickoff = Dates.parse(entry.get("kickoff").str)
                    // The stage is "after" only when both times parse and publication is strictly
                    // later than kickoff. For example, published 20:05 with kickoff 20:00 gives
                    // "after", while equal times or an unparsable time give "before".
                    item.with("match", reference).with(
                        "stage",
                        J.S(if (published != null && kickoff != null && published > kickoff) {
                            "after"
                        } else {
                            "before"
                        }),
                    )
                }
        }.sortedByDescending { Dates.parse(it.get("published_at").str) ?: Instant.EPOCH }
    }
    // Entries with no packet, or for which Prematch.brief returns null, add nothing. Every fact in
    // a brief becomes one highlight, tagged with the same match reference used for articles, and
    // the result is sorted newest first.
    val highlights = remember(packets, day) {
        entries.flatMap { entry ->
            val packet = packets[entry.get("id").str.orEmpty()] ?: return@flatMap emptyList()
            val brief = Prematch.brief(packet, entry) ?: return@flatMap emptyList()
            // Indexes the brief's sources by id so each fact's evidence can look up its source.
            val sources = brief.get("sources").array.associateBy { it.get("id").str.orEmpty() }
            val reference = entry
                .with("home", J.S(Names.team(entry, "home")))
                .with("away", J.S(Names.team(entry, "away")))
                .with("league", J.S(Names.competition(entry)))
            // Evidence whose source_id is not among the sources is dropped. Publisher is the
            // distinct cited publishers joined with " · ". published_at is the latest cited time,
            // so sources cited at 09:00 and 11:00 give 11:00; with no cited times it is an empty
            // string.
            brief.get("facts").array.map { fact ->
                val cited = fact.get("evidence").array
                    .mapNotNull { sources[it.get("source_id").str.orEmpty()] }
                fact.with("match", reference)
                    .with("publisher", J.S(cited.mapNotNull { it.get("publisher").str }.distinct().joinToString(" · ")))
                    .with(
                        "published_at",
                        J.S(cited.mapNotNull { it.get("published_at").str }
                            .maxByOrNull { Dates.parse(it) ?: Instant.EPOCH }
                            .orEmpty()),
                    )
            }
        }.sortedByDescending { Dates.parse(it.get("published_at").str) ?: Instant.EPOCH }
    }
    // Keyed on day, so changing the day returns to the highlights view.
    var showArticles by remember(day) { mutableStateOf(false) }
    // Trimmed and lowercased with Locale.ROOT so that matching does not depend on the device
    // locale; the fields it is compared to are lowercased the same way.
    val query = keyword.trim().lowercase(Locale.ROOT)
    // "all" keeps every article. "after" keeps articles with stage "after" or category
    // "postmatch". Any other key keeps articles whose category equals it or whose categories array
    // contains it. Search then looks for the query as a substring of both titles, the publisher
    // and the match names, all joined with spaces.
    val shown = articles.filter { article ->
        val filterHit = filter == "all" || if (filter == "after") {
            article.get("stage").str == "after" || article.get("category").str == "postmatch"
        } else {
            article.get("category").str == filter ||
                article.get("categories").array.contains(J.S(filter))
        }
        filterHit && (query.isEmpty() || listOf(
            article.get("reading_title").str,
            article.get("title").str,
            article.get("publisher").str,
            article.get("match").get("home").str,
            article.get("match").get("away").str,
            article.get("match").get("league").str,
        ).filterNotNull().joinToString(" ").lowercase(Locale.ROOT).contains(query))
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(L("资讯"))
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L("资讯中心"), Modifier.weight(1f), color = C.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Box {
                        TextButton(onClick = { expanded = true }) { Text("${Dates.dayLabel(day)} ▾") }
                        DropdownMenu(expanded, { expanded = false }) {
                            days.forEach { item ->
                                DropdownMenuItem(
                                    text = { Text(Dates.dayLabel(item)) },
                                    onClick = { day = item; expanded = false },
                                )
                            }
                        }
                    }
                }
            }
            item {
                OutlinedTextField(
                    keyword,
                    { keyword = it },
                    Modifier.fillMaxWidth(),
                    placeholder = { Text(L("搜索")) },
                    singleLine = true,
                )
            }
            item {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each pair is a filter key and its label; "after" is not a category value but
                    // is checked against stage and postmatch in the filter above.
                    listOf("all" to "全部", "lineup" to "人员", "preview" to "前瞻", "after" to "赛后").forEach { (key, title) ->
                        Chip(title, filter == key) { filter = key }
                    }
                }
            }
            // In the default view (highlights present, no search text, filter "all") the
            // highlights replace the article list. Setting showArticles to true switches to the
            // article list; it does not expand the highlights.
            if (highlights.isNotEmpty() && !showArticles && query.isEmpty() && filter == "all") {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(L("球队重点") + " · ${highlights.size}", Modifier.weight(1f), color = C.ink, fontWeight = FontWeight.SemiBold)
                        TextButton(onClick = { showArticles = true }) { Text(L("更多报道")) }
                    }
                }
                items(
                    highlights.take(visibleCount),
                    key = { "${it.get("match").get("id").str.orEmpty()}:${it.get("id").str.orEmpty()}" },
                ) { highlight ->
                    HighlightRow(highlight)
                }
                // The remaining count is the list size minus visibleCount; each tap shows 12 more
                // rows.
                if (highlights.size > visibleCount) item {
                    TextButton({ visibleCount += 12 }, Modifier.fillMaxWidth()) {
                        Text("${L("更多报道")}（${highlights.size - visibleCount}）")
                    }
                }
                item { HorizontalDivider() }
            } else {
                // The collapse button appears only when the article list was opened from the
                // highlights view.
                if (highlights.isNotEmpty() && showArticles) item {
                    TextButton(onClick = { showArticles = false }) { Text(L("收起")) }
                }
                // The loading box shows only while there are no articles yet; during a reload that
                // already has articles, the current list stays on screen.
                if (loading && articles.isEmpty()) item {
                    StateBox(true, L("正在加载报道…"))
                } else if (shown.isEmpty()) item {
                    StateBox(
                        false,
                        L(if (articles.isEmpty()) "这个比赛日暂无已保存报道。" else "当前筛选没有报道"),
                    )
                } else {
                    item {
                        Text("${shown.size} " + L("篇已保存报道"), color = C.muted, fontSize = 12.sp)
                    }
                    items(
                        shown.take(visibleCount),
                        key = { it.get("id").str ?: it.get("url").str.orEmpty() },
                    ) { article ->
                        NewsRow(article) { selected = article }
                    }
                    if (shown.size > visibleCount) item {
                        TextButton({ visibleCount += 12 }, Modifier.fillMaxWidth()) {
                            Text("${L("更多报道")}（${shown.size - visibleCount}）")
                        }
                    }
                }
            }
        }
    }
    // Dismissing the sheet clears selected, which removes the sheet on the next recomposition.
    selected?.let { article ->
        ModalBottomSheet({ selected = null }, containerColor = C.background) { Article(article) }
    }
}

/**
 * Card for one highlight. The tag comes from CATEGORY, with a generic fallback for any other
 * category. The team name is chosen by "side" and is empty when side is neither home nor away. The
 * impact line is drawn only when it is non-blank. The footer joins the publisher, if any, with the
 * two team names.
 */
@Composable
internal fun HighlightRow(article: J) = Column(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(C.surface).padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp),
) {
    val side = article.get("side").str
    val match = article.get("match")
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            L(CATEGORY[article.get("category").str] ?: "重点"),
            Modifier.clip(RoundedCornerShape(4.dp)).background(C.primary.copy(alpha = .08f)).padding(horizontal = 6.dp, vertical = 3.dp),
            color = C.primary,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            when (side) { "home" -> match.get("home").str; "away" -> match.get("away").str; else -> null }.orEmpty(),
            color = C.ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
    Text(article.get("title").str.orEmpty(), color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Text(article.get("summary").str.orEmpty(), color = C.ink, fontSize = 13.sp)
    article.get("impact").str?.takeIf { it.isNotBlank() }?.let {
        Text(it, color = C.muted, fontSize = 12.sp)
    }
    Text(
        listOf(article.get("publisher").str.orEmpty().takeIf { it.isNotEmpty() },
            "${match.get("home").str.orEmpty()} · ${match.get("away").str.orEmpty()}")
            .filterNotNull().joinToString(" · "),
        color = C.faint,
        fontSize = 11.sp,
    )
}

/**
 * Category keys that have their own highlight tag; all other categories use the generic tag.
 */
private val CATEGORY = mapOf("press" to "发布会", "injury" to "伤停", "lineup" to "阵容")

// Tag shown on a news row: lineup news, post-match coverage or plain report.
private fun marker(article: J): String {
    // The lineup check comes first, so a lineup item published after kickoff is still tagged as
    // lineup news.
    if (article.get("category").str == "lineup") return "人员"
    // Either a stage of "after" or a match_timing of "after_kickoff" is enough to give the
    // post-match tag.
    if (article.get("stage").str != "after" && article.get("match_timing").str != "after_kickoff") {
        return "报道"
    }
    return "赛后"
}

/**
 * Prefers reading_title, then title, then an empty string.
 */
private fun title(article: J): String =
    article.get("reading_title").str ?: article.get("title").str.orEmpty()

/**
 * Clickable summary card; open is called on tap, and NewsScreen uses it to set selected.
 */
@Composable
internal fun NewsRow(article: J, open: () -> Unit) = Row(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(C.surface).clickable(onClick = open).padding(12.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.Top,
) {
    Text(
        L(marker(article)),
        Modifier.clip(RoundedCornerShape(4.dp)).background(C.primary.copy(alpha = .08f)).padding(horizontal = 6.dp, vertical = 3.dp),
        color = C.primary,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title(article), color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        // listOfNotNull drops a missing publisher and a date that formats to an empty string, so
        // no stray separator is shown.
        Text(
            listOfNotNull(
                article.get("publisher").str,
                Dates.dateTime(article.get("published_at").str).takeIf { it.isNotEmpty() },
            ).joinToString(" · "),
            color = C.muted,
            fontSize = 12.sp,
        )
        Text(
            "${article.get("match").get("home").str.orEmpty()} · ${article.get("match").get("away").str.orEmpty()}",
            color = C.faint,
            fontSize = 11.sp,
        )
    }
    Text("›", color = C.faint)
}

// Describes how much of the article body has been saved.
private fun bodyLabel(article: J): String {
    // The body text is looked up in reading_body, then body, then article_text.
    val body = article.get("reading_body").str ?: article.get("body").str
        ?: article.get("article_text").str.orEmpty()
    // The has_reading_body flag counts as a body even when none of the text fields are filled.
    val hasBody = body.isNotEmpty() || article.get("has_reading_body").truthy
    // The restricted scope is checked before anything else, so such an article never gets a
    // completeness label, whether a body is present or not.
    if (article.get("content_scope").str == "restricted") {
        return if (hasBody) "原文访问受限 · 已保存节选" else "原文访问受限"
    }
    if (!hasBody) return "仅标题与来源链接"
    // A body whose scope is missing or unknown gets the pending-check label, while "full_body"
    // with no body at all has already returned the title-only label above.
    return when (article.get("content_scope").str) {
        "full_body" -> "完整正文"
        "article_excerpt" -> "正文节选"
        else -> "正文完整度待确认"
    }
}

@Composable
private fun Article(article: J) {
    val context = LocalContext.current
    // The body is read from reading_body, falling back to body.
    val body = article.get("reading_body").str ?: article.get("body").str.orEmpty()
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            L(if (article.get("category").str == "lineup") "人员动态" else "比赛报道"),
            color = C.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            title(article),
            color = C.ink,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "${article.get("publisher").str.orEmpty()}  ${Dates.dateTime(article.get("published_at").str)}",
            color = C.muted,
            fontSize = 13.sp,
        )
        Card {
            Text("${article.get("match").get("home").str.orEmpty()} · ${article.get("match").get("away").str.orEmpty()}",
                color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The wording depends on the stage computed in NewsScreen; only "after" claims
            // publication after kickoff.
            Text(L(if (article.get("stage").str == "after") "开球后发布" else "报道时间以来源为准"),
                color = C.muted, fontSize = 11.sp)
        }
        Text(L(bodyLabel(article)), color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        if (body.isNotEmpty()) {
            // Blank lines are dropped, so each paragraph becomes its own Text.
            plainText(body).split("\n").filter { it.isNotBlank() }.forEach { line ->
                Text(line, color = C.ink, fontSize = 15.sp, lineHeight = 23.sp)
            }
            if (article.get("content_scope").str == "article_excerpt") {
                Note("已保存节选到此，可继续查看公开原文。")
            }
        } else Note("当前仅保存标题与来源链接，未保存完整正文；不以标题补写内容。")
        // The button is shown only for http or https URLs; it opens the link with an ACTION_VIEW
        // intent through the composition's context.
        article.get("url").str?.takeIf { it.startsWith("https://") || it.startsWith("http://") }?.let { rawURL ->
            Button(
                onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(rawURL))) },
                Modifier.fillMaxWidth(),
            ) { Text(L("查看原文")) }
        }
    }
}
