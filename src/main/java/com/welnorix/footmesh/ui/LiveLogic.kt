/*
 * Derives a display state for a match and Chinese labels for match events from loosely typed J
 * data. state gathers the entry, plus the live match and the review result when present, and ranks
 * them by finality and then timestamp. Phase, clock and score are read from the top-ranked source,
 * while halftime may come from any ranked source. eventLabel stands alone.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.J
import java.time.Instant

object LiveLogic {
    data class State(val phase: String, val status: String, val label: String, val clock: String?, val score: J, val halftime: J, val at: String?)

    private val finals = setOf("FT", "AET", "PEN")
    private val labels = mapOf("NS" to "未开赛", "TBD" to "时间待定", "FT" to "完场", "AET" to "加时结束", "PEN" to "点球结束", "HT" to "中场休息", "BT" to "加时休息", "P" to "点球大战", "INT" to "比赛中断", "PST" to "比赛延期", "CANC" to "比赛取消", "ABD" to "比赛腰斩", "AWD" to "判定赛果", "WO" to "对手弃赛", "SUSP" to "比赛暂停")
    private val events = mapOf("Normal Goal" to "进球", "Own Goal" to "乌龙球", "Penalty" to "点球得分", "Missed Penalty" to "点球未进", "Yellow Card" to "黄牌", "Red Card" to "红牌", "Second Yellow card" to "两黄变红", "Goal cancelled" to "进球取消", "Penalty confirmed" to "确认点球", "Goal confirmed" to "进球确认", "Penalty cancelled" to "取消点球", "Card upgrade confirmed" to "判牌升级确认", "Substitution" to "换人")

    fun state(entry: J, live: J = J.Null, review: J = J.Null): State {
        /**
         * Uses status, then status_detail.short, then NS, uppercased so the code matches the keys
         * in the sets and maps.
         */
        fun code(j: J) = (j["status"].str ?: j["status_detail"]["short"].str ?: "NS").uppercase()
        // Final results come first, then the most recently observed source.
        val sources = buildList {
            if (!live["match"].isNull) add(live["match"] to (live["coverage"]["match"]["observed_at"].str ?: live["capturedAt"].str))
            add(entry to (entry["scoreUpdatedAt"].str ?: entry["liveCapturedAt"].str))
            if (!review["result"].isNull) add(review["result"] to (review["result"]["observedAt"].str ?: review["result"]["capturedAt"].str))
        }.sortedWith(compareByDescending<Pair<J, String?>> { finals.contains(code(it.first)) }.thenByDescending { Dates.parse(it.second) ?: Instant.EPOCH })
        /**
         * The entry is always added, so first() cannot fail.
         */
        val chosen = sources.first(); val source = chosen.first; val observedAt = chosen.second
        val status = code(source); val isFinal = finals.contains(status)
        val phase = when { isFinal -> "finished"; setOf("1H", "HT", "2H", "ET", "BT", "P", "LIVE", "INT").contains(status) -> "live"; setOf("PST", "CANC", "ABD", "AWD", "WO", "SUSP").contains(status) -> "changed"; else -> "upcoming" }
        val minute = source["minute"].int ?: source["status_detail"]["elapsed"].int
        val extra = source["extra"].int ?: source["status_detail"]["extra"].int
        /**
         * For example, minute 45 and extra 2 give "45+2′". A null minute gives no clock.
         */
        val clock = if (phase == "live" && (minute ?: -1) >= 0) "$minute${if ((extra ?: 0) > 0) "+$extra" else ""}′" else null
        /**
         * PST, CANC and upcoming states get no score.
         */
        val score = if (phase == "live" || isFinal || setOf("ABD", "AWD", "WO", "SUSP").contains(status)) source["score"] else J.Null
        /**
         * Each source prefers score_breakdown.halftime over halftime. The first one with both home
         * and away numbers wins.
         */
        val halftime = if (phase == "upcoming" || status == "1H") J.Null else sources.filter { !setOf("NS", "TBD", "1H").contains(code(it.first)) }.map { val h = it.first["score_breakdown"]["halftime"]; if (h.isNull) it.first["halftime"] else h }.firstOrNull { it["home"].int != null && it["away"].int != null } ?: J.Null
        /**
         * Codes without a label, such as 1H, show 进行中 when live.
         */
        return State(phase, status, labels[status] ?: if (phase == "live") "进行中" else "状态待确认", clock, score, halftime, observedAt)
    }

    fun eventLabel(e: J): String {
        // Case-insensitive, so "substitution 3" becomes "换人 3".
        val d = (e["detail"].str ?: "").trim(); Regex("^Substitution\\s+(\\d+)$", RegexOption.IGNORE_CASE).find(d)?.let { return "换人 ${it.groupValues[1]}" }
        // Fallback order: mapped detail, subst type, Var type, goal flag, empty detail, then the
        // raw detail.
        return events[d] ?: when { e["type"].str == "subst" -> "换人"; e["type"].str == "Var" -> "视频判罚"; e["is_goal"].truthy -> "进球"; d.isEmpty() -> "比赛事件"; else -> d }
    }
}
