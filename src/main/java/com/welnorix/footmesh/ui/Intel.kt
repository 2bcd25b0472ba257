/*
 * Builds a match's news tab from saved article snapshots: raw HTML or Markdown bodies are
 * flattened to text, and only articles with a finished Chinese full text are kept. Each kept
 * article gets a side and a timing stage, then is sorted into direct pre-match stories, post-match
 * stories and background. IntelTab also picks a prematch summary from the zh or en snapshot. When
 * a summary exists, it leads and the story sections sit behind a toggle. Without one, the stories
 * are followed by an injury and absence roster built from the view snapshot's players and
 * absences.
 */
package com.welnorix.footmesh.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.Fmt
import com.welnorix.footmesh.core.I18n
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.core.Names
import java.time.Instant
import java.util.Locale

// ---------------------------------------------------------------------------
// 正文清洗：去掉 HTML 标记与 Markdown 链接
// ---------------------------------------------------------------------------

fun plainText(raw: String): String = raw
    .replace(Regex("""<br\s*/?\s*>""", RegexOption.IGNORE_CASE), "\n")
    .replace(Regex("""</p>""", RegexOption.IGNORE_CASE), "\n\n")
    .replace(Regex("""<[^>]*>"""), "")
    .replace(Regex("""\[([^\]]+)\]\(https?://[^)]+\)"""), "$1")
    .replace("&nbsp;", " ")
    .replace("&amp;", "&")
    .trim()

/**
 * Category codes mapped to labels that go through L. Any code missing here, or a missing category,
 * falls back to a generic team-news label in StoryList.
 */
private val categories = mapOf(
    "lineup" to "人员",
    "injury" to "伤停",
    "preview" to "前瞻",
    "press" to "发布会/采访",
    "report" to "赛后报道",
    "postmatch" to "赛后",
    "transfer" to "人员动态",
)

// Classifies a story by its publish time relative to kickoff and the snapshot cutoff.
private fun stage(article: J, entry: J): String {
    // A story with no parseable publish time is "unknown" whatever the kickoff and cutoff are.
    val p = Dates.parse(article["published_at"].str) ?: return "unknown"
    val k = Dates.parse(entry["kickoff"].str)
    val c = Dates.parse(entry["cutoff"].str)
    // Branch order matters: "after" wins even when a cutoff exists. Example with cutoff 12:00 and
    // kickoff 15:00: 11:00 is "before", 13:00 is "late" and 16:00 is "after". With no kickoff and
    // a cutoff of 12:00, a 13:00 story falls through to "unknown".
    return when {
        k != null && p > k -> "after"
        c != null && p <= c -> "before"
        // Reached only when the story is not after kickoff, so "pre_kickoff" means published at or
        // before kickoff with no cutoff to compare against.
        k != null && c == null -> "pre_kickoff"
        k != null -> "late"
        else -> "unknown"
    }
}

/**
 * An article is listed only if it has a full body, non-empty reading title and body, and a
 * translation marked ready into zh-CN. It must also either have been filed in Chinese or have both
 * title and body translated.
 */
private fun ready(article: J): Boolean {
    val tr = article["translation"]
    // The translation's original language is preferred over the article's own language. When both
    // are absent, neither Chinese prefix matches, so both translated flags are required.
    val origin = tr["original_language"].str ?: article["language"].str ?: ""
    val low = origin.lowercase(Locale.ROOT)
    val filedInChinese = low.startsWith("zh") || low.startsWith("cmn")
    return article["content_scope"].str == "full_body" &&
        !article["reading_title"].str.isNullOrEmpty() && !article["reading_body"].str.isNullOrEmpty() &&
        tr["status"].str == "ready" && tr["language"].str == "zh-CN" &&
        (filedInChinese || (tr["title_translated"].truthy && tr["body_translated"].truthy))
}

/**
 * "shared" and "unknown" get generic labels. Every other value, in practice "home" or "away", is
 * resolved to a team name through Names.team.
 */
private fun intelTeam(entry: J, side: String): String = when (side) {
    "shared" -> L("双方相关")
    "unknown" -> L("本场相关")
    else -> Names.team(entry, side)
}

@Composable
fun IntelTab(entry: J, view: J, zh: J, en: J = J.Null) {
    // Holds "all", "home" or "away", set by the segmented control.
    var tab by remember { mutableStateOf("all") }
    // One open-story id shared by every StoryList in this tab, so opening a story in one section
    // closes any open story in another.
    val selected = remember { mutableStateOf<String?>(null) }
    // A single page size used by the direct, post-match and background lists alike. It grows by 6
    // per "more" tap and resets to 6 when the tab changes.
    var count by remember { mutableStateOf(6) }
    var afterOpen by remember { mutableStateOf(false) }

    // Recomputed only when entry or zh changes. A zh snapshot whose match_id differs from the
    // entry id yields no stories at all.
    val list = remember(entry, zh) {
        if (zh["match_id"].str != entry["id"].str) emptyList()
        else zh["items"].array.filter { ready(it) }.map { a ->
            Story(
                a,
                a["side"].str.takeIf { it == "home" || it == "away" }
                    ?: if (a["relationship"].str == "match_direct") "shared" else "unknown",
                stage(a, entry),
                a["reading_title"].str ?: "",
                plainText(a["reading_body"].str ?: ""),
            )
        }.sortedByDescending { Dates.parse(it.payload["published_at"].str) ?: Instant.EPOCH }
    }
    // A team tab shows that side plus shared stories. "unknown" stories appear only under "all".
    val visible = list.filter { tab == "all" || it.side == tab || it.side == "shared" }
    // Direct pre-match stories: match_direct, not flagged as historical or undated, and staged
    // before cutoff, late, or pre-kickoff.
    val related = visible
        .filter {
            it.payload["relationship"].str == "match_direct" &&
                !it.payload["historical_context"].truthy &&
                !it.payload["undated_background"].truthy &&
                it.stage in setOf("before", "late", "pre_kickoff")
        }
    // Cannot overlap with related, since related never includes the "after" stage.
    val after = visible.filter { it.stage == "after" && it.payload["relationship"].str == "match_direct" }
    // Everything left over, such as team context, historical or undated items, and stories with an
    // unknown stage, lands in the background section.
    val others = visible.filter { it !in related && it !in after }
    val locale = I18n.locale
    // 选择用于赛前摘要的快照：en 有摘要时，中文界面且 zh 也有摘要才用 zh；en 无摘要时用 zh。
    val pick = remember(locale, entry, zh, en) {
        if (Prematch.brief(en, entry) != null) {
            if (locale.startsWith("zh")) {
                if (Prematch.brief(zh, entry) != null) zh else en
            } else {
                en
            }
        } else {
            zh
        }
    }
    // Summary, source checks and validation all come from the same picked snapshot, so the banners
    // describe the summary being shown.
    val brief = remember(pick, entry) { Prematch.brief(pick, entry) }
    val checks = remember(pick, entry) { Prematch.checks(pick, entry) }
    val validation = remember(pick, entry) { Prematch.validation(pick, entry) }
    var briefOpen by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Segmented(
            listOf("all" to "全部", "home" to intelTeam(entry, "home"), "away" to intelTeam(entry, "away")),
            tab,
            { tab = it; count = 6 },
        )

        if (checks != null) {
            // A refresh is due only when pending_update is exactly true and the summary has no
            // generated_at or the last check is newer. For example, a check at 10:05 against a
            // summary generated at 10:00 shows the notice. Missing timestamps compare as the
            // epoch.
            val refreshDue = checks["pending_update"] == J.B(true) &&
                (brief?.get("generated_at")?.str == null ||
                    (Dates.parse(checks["checked_at"].str) ?: Instant.EPOCH) >
                    (Dates.parse(brief?.get("generated_at")?.str) ?: Instant.EPOCH))
            Text(
                (if (refreshDue) L("有新报道待整理 · ") else "") +
                    L("来源检查 ") +
                    Dates.dateTime(checks["checked_at"].str) +
                    (brief?.get("generated_at")?.str?.let { " · " + L("重点更新 ") + Dates.dateTime(it) }
                        ?: (" · " + L("重点待整理"))),
                color = C.muted, fontSize = 12.sp,
            )
        }
        // The withdrawal banner shows for any status other than "current", including a missing
        // status.
        if (validation != null && validation["status"].str != "current") {
            val partiallyWithdrawn = validation["status"].str == "partially_withdrawn"
            Text(
                L("原文更新或报道归属更正，相关旧重点已撤回，等待重新核验。") +
                    if (partiallyWithdrawn) L("其他可核实重点仍保留。") else "",
                color = C.live, fontSize = 12.sp,
            )
        }

        if (brief != null) {
            PrematchView(brief, tab, entry)
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(C.surface)
                    .clickable { briefOpen = !briefOpen }
                    .padding(12.dp),
            ) {
                Column(Modifier.weight(1f)) {
                    Text(L("原文与补充资料"), color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // The first count is every saved item; the second counts only those that
                    // passed ready().
                    Text("${zh["items"].array.size} ${L("篇已保存报道")} · ${list.size} ${L("篇中文全文")}",
                        color = C.muted, fontSize = 10.sp)
                }
                Text(L(if (briefOpen) "收起" else "展开"), color = C.primary, fontSize = 12.sp)
            }
        }

        // Story sections and the roster appear when there is no summary, or when the user has
        // expanded the source row under it.
        if (brief == null || briefOpen) {
            Block(
                if (brief != null) "原文与赛后补充" else "本场消息",
                "${related.size} ${L("条中文全文")}",
            ) {
                // The empty-state text appears only without a summary. With a summary and no
                // direct stories, the block just shows its count.
                if (related.isEmpty() && brief == null) {
                    Text(L("暂无本场直接报道"), color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        L(
                            when {
                                list.isNotEmpty() -> "可继续查看球队背景与人员信息。"
                                zh["items"].array.isNotEmpty() -> "已收录消息尚未完成中文全文整理。"
                                zh["status"].str == "not_saved" -> "本场新闻尚未采集，当前没有已保存报道。"
                                zh.isNull -> "本场尚未载入资讯快照。"
                                else -> "本次保存的来源范围内没有对应报道。"
                            },
                        ),
                        color = C.muted, fontSize = 14.sp,
                    )
                } else if (related.isNotEmpty()) {
                    StoryList(selected, entry, related.take(count))
                }
                // The remaining-count button tracks only the direct list, but raising count also
                // reveals more post-match and background stories.
                if (related.size > count) {
                    TextButton(onClick = { count += 6 }) {
                        Text(L("更多报道") + "（${related.size - count}）")
                    }
                }
                if (zh["status"].str == "partial") Note("部分来源更新未完成，以下保留已有报道。")

                if (after.isNotEmpty()) {
                    TextButton(onClick = { afterOpen = !afterOpen }) {
                        Text(L("赛后报道") + " · ${after.size} ${L("条")} ${L(if (afterOpen) "收起" else "展开")}")
                    }
                    // The post-match list is collapsed by default and is cut by the same count as
                    // the direct list.
                    if (afterOpen) StoryList(selected, entry, after.take(count))
                }
            }

            if (others.isNotEmpty()) {
                Block("球队背景", "${others.size} ${L("条")}") {
                    Note("此前比赛与球队动态，供了解背景，不作为本场人员安排的确认。")
                    StoryList(selected, entry, others.take(count))
                }
            }
            // The roster is shown only on the no-summary path and follows the same team tab.
            if (brief == null) Roster(entry, view, tab) { intelTeam(entry, it) }
        }
    }
}

// 前 100 字缩略预览；点开看中文全文。
@Composable
private fun StoryList(selected: MutableState<String?>, entry: J, items: List<Story>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        items.forEach { s ->
            val id = s.payload["id"].str ?: ""
            // Tapping an open story clears the selection, and tapping a closed one replaces any
            // other open story.
            val isOpen = selected.value == id
            Column(
                Modifier.fillMaxWidth().clickable { selected.value = if (isOpen) null else id },
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(intelTeam(entry, s.side), color = C.muted, fontSize = 11.sp)
                    Text(
                        L(categories[s.payload["category"].str ?: ""] ?: "球队消息"),
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(C.primary.copy(alpha = 0.08f))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        color = C.primary, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.weight(1f))
                    Text(Dates.dateTime(s.payload["published_at"].str), color = C.muted, fontSize = 11.sp)
                }
                Text(s.title, color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                if (!isOpen) {
                    Text(
                        s.body.take(100) + if (s.body.length > 100) "…" else "",
                        color = C.muted, fontSize = 12.sp,
                    )
                } else {
                    // Line breaks produced by plainText become separate paragraphs, and blank
                    // lines between them are dropped.
                    s.body.split("\n").filter { it.isNotBlank() }.forEach {
                        Text(it, color = C.ink, fontSize = 14.sp)
                    }
                }
                Row {
                    Text(
                        (s.payload["publisher"].str ?: L("已保存报道")) +
                            if (s.payload["relationship"].str == "team_context") " · ${L("球队背景")}" else "",
                        modifier = Modifier.weight(1f), color = C.muted, fontSize = 11.sp,
                    )
                    Text(L(if (isOpen) "收起正文" else "本页阅读全文"), color = C.primary, fontSize = 11.sp)
                }
                HorizontalDivider(color = C.lineSoft)
            }
        }
    }
}

// 已存快照里的伤停/人员。
@Composable
private fun Roster(entry: J, view: J, tab: String, teamName: (String) -> String) {
    val roster = ArrayList<J>()
    for (side in listOf("home", "away")) {
        // Each side's rows merge two sources: player profiles with a flagged status, then absence
        // records not already covered.
        val profiles = view["players"][side].array
        val absences = view["absences"][side].array
        val sideRows = ArrayList<J>()

        profiles
            .filter { (it["reported_status"].str ?: "") in setOf("unavailable", "questionable", "suspended", "doubtful") }
            .forEach { p ->
                val status = p["reported_status"].str ?: ""
                // An absence record matches by its name, or by player_name when name is absent,
                // against the profile's player_name.
                val absence = absences.filter { (it["name"].str ?: it["player_name"].str) == p["player_name"].str }
                sideRows.add(
                    p.with("side", J.S(side))
                        .with("status", J.S(when (status) {
                            "suspended" -> "停赛"
                            "questionable", "doubtful" -> "出战存疑"
                            else -> "缺席名单"
                        }))
                        .with(
                            "reason",
                            if (absence.size == 1) {
                                if (absence[0]["reason"].isNull) absence[0]["injury"] else absence[0]["reason"]
                            } else {
                                if (p["injury_reason"].isNull) p["reason"] else p["injury_reason"]
                            },
                        ),
                )
            }

        absences.forEach { record ->
            val name = record["name"].str ?: record["player_name"].str ?: return@forEach
            // Also removes repeated absence records for one name, since each added row carries
            // player_name.
            if (sideRows.any { it["player_name"].str == name }) return@forEach
            // Profile fields such as position are merged in only when exactly one profile has that
            // name. Otherwise the row starts empty.
            val exact = profiles.filter { it["player_name"].str == name }
            // 已离队球员不因缺席名单残留记录重新加入。
            if (exact.size == 1 && exact[0]["reported_status"].str == "departed_before_target") return@forEach
            sideRows.add((if (exact.size == 1) exact[0] else J.O(emptyMap())).with("player_name", J.S(name)).with("side", J.S(side))
                .with("status", J.S("缺席名单"))
                .with("reason", if (record["reason"].isNull) record["injury"] else record["reason"]))
        }
        roster.addAll(sideRows)
    }

    // One toggle expands both sides at once.
    var expanded by remember { mutableStateOf(false) }
    val cut = entry["cutoff"].str
    Block("伤停与人员", if (cut != null) "${Dates.dateTime(cut)} ${L("存档")}" else "本场已存名单") {
        val sides = if (tab == "all") listOf("home", "away") else listOf(tab)
        for (side in sides) {
            val rows = roster.filter { it["side"].str == side }
            Text("${teamName(side)} · ${L(if (side == "home") "主队" else "客队")} · ${rows.size}${L("人")}",
                color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // 空名单表示"无已知伤停"，而不是"已确认全员健康"。
            if (rows.isEmpty()) {
                Text(L("暂无伤停记录"), color = C.ink, fontSize = 14.sp)
                Note("不代表已确认全员健康。")
            }
            // Each side shows at most 6 rows until expanded.
            for (p in if (expanded) rows else rows.take(6)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(p["player_name"].str ?: "", color = C.ink, fontSize = 14.sp)
                        Text(L(Fmt.position(p["registered_position"].str)), color = C.muted, fontSize = 10.sp)
                    }
                    val reason = p["reason"].str
                    val status = p["status"].str
                    // With no reason, the status label is shown. Doubtful players get a "doubtful"
                    // prefix before the formatted reason.
                    val line = when {
                        reason == null -> L(status ?: "")
                        status == "出战存疑" -> L("存疑") + " · " + L(Fmt.reason(reason))
                        else -> L(Fmt.reason(reason))
                    }
                    Text(line, color = if (status == "出战存疑") C.warn else C.live, fontSize = 12.sp, maxLines = 1)
                }
            }
        }
        // The toggle appears when either side has more than 6 rows, even if that side is hidden by
        // the current tab.
        if (roster.groupBy { it["side"].str }.any { it.value.size > 6 }) {
            TextButton(onClick = { expanded = !expanded }) {
                // The count on the collapsed button is the whole roster across both sides, not
                // just the visible tab.
                Text(L(if (expanded) "收起名单" else "查看全部") + (if (expanded) "" else " ${roster.size} ${L("人")}"))
            }
        }
    }
}
