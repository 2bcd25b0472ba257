/*
 * Settles saved review records, held as J trees, against final scores and builds the data for
 * review cards. The three-argument outcome settles one market against one score. The two-argument
 * outcome first checks that the record was frozen before kickoff and that its result is ready.
 * info replays the audit timeline through settle, which swaps in each event's score and calls
 * outcome again, to find the event that decided the result and to write the headline and
 * explanation. groups buckets rows by match id and kickoff, picks one primary record per bucket
 * and sorts the cards newest first.
 */
package com.welnorix.footmesh.ui

import androidx.compose.ui.graphics.Color
import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.J
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.round

/**
 * 复盘结算的纯函数层：按场次组卡片、算单玩法结算、逐事件结算推演。
 */
object ReviewLogic {
  data class Verdict(val key: String, val label: String, val tone: String)
  /** timeline 的一个事实事件（e）+ 该事件前/后推演的结算标签 + 该事件后领先方。 */
  data class Event(val e: J, val before: String, val after: String, val leader: String, val leadChanged: Boolean)
  data class Info(val judgment: J?, val headline: String, val explanation: String, val verdicts: List<Verdict>, val events: List<Event>, val pivot: Int?)
  data class Group(val id: String, val records: List<J>, val primary: J)

  val playNames = mapOf("result" to "赛果", "handicap" to "让球", "goals" to "进球")

  /** 某玩法 × 赛后比分 → 结算标签 + 色调。四分之一盘口拆成相邻两条半球线，各结算一半后取平均。 */
  fun outcome(result: J, pick: J, market: String): Pair<String, String> {
    val score = result["score"]; val status = result["status"].str ?: ""
    val home = score["home"].int; val away = score["away"].int
    /**
     * Settles only when the status is FT, AET or PEN and both scores are non-negative ints;
     * anything else is pending.
     */
    if (status !in setOf("FT","AET","PEN") || home == null || away == null || home < 0 || away < 0) {
      return "等待完赛" to "pending"
    }
    /**
     * AET and PEN stay pending because settlement must use the 90-minute score, and only the final
     * score is read here.
     */
    if (status != "FT") return "加时 / 点球：需核对90分钟比分" to "pending"
    val direction = pick["direction"].str ?: ""
    if (market == "result") {
      if (direction !in setOf("home","draw","away")) return "未保存可结算方向" to "pending"
      val actual = when { home > away -> "home"; home < away -> "away"; else -> "draw" }
      return if (actual == direction) "方向符合赛果" to "win" else "方向未符合赛果" to "loss"
    }
    val line = pick["line"].num ?: return "未保存可结算盘口" to "pending"
    val value = if (market == "handicap" && (direction == "home" || direction == "away")) {
      if (direction == "home") (home - away).toDouble() else (away - home).toDouble()
    } else if (market == "goals" && (direction == "over" || direction == "under")) {
      (home + away).toDouble()
    } else {
      return "未保存可结算方向" to "pending"
    }
    fun settleWith(l: Double): Double {
      // Handicap adds the line to the goal difference, over takes total minus line, and under
      // takes line minus total; the sign of d gives win (1), loss (-1) or push (0).
      val d = if (market == "handicap") value + l else if (direction == "over") value - l else l - value
      return if (d > 0) 1.0 else if (d < 0) -1.0 else 0.0
    }
    val scale = line * 2
    /**
     * Quarter line example: -0.75 doubles to -1.5, which is not whole, so the parts are -1.0 and
     * -0.5. A 1-goal home win gives 0 on the first part and 1 on the second, so the average is
     * 0.5, "赢半". Whole and half lines settle as one part.
     */
    val parts = if (abs(scale - round(scale)) > 0.001) listOf(floor(scale)/2.0, ceil(scale)/2.0) else listOf(line)
    val avg = parts.map(::settleWith).average()
    val labels = mapOf(1.0 to "全赢", 0.5 to "赢半", 0.0 to "走盘", -0.5 to "输半", -1.0 to "全输")
    /**
     * With one or two parts, each -1, 0 or 1, the average is always one of the five label keys.
     */
    return (labels[avg] ?: "") to (if (avg > 0) "win" else if (avg < 0) "loss" else "push")
  }

  fun outcome(r: J, j: J): Pair<String, String> {
    // A missing frozen flag or a result not in the ready state wins over any score; a judgment
    // without a key is settled as the result market.
    if (!r["frozenBeforeKickoff"].truthy) return "缺少赛前时间凭证" to "pending"
    if (r["result"]["state"].str != "ready") return "暂无最终赛果" to "pending"
    val key = j["key"].str ?: "result"
    return outcome(r["result"], j, key)
  }

  /**
   * Missing scores count as 0, so an empty score reads as a draw.
   */
  private fun leader(s: J): String { val h = s["home"].int ?: 0; val a = s["away"].int ?: 0; return when { h == a -> "draw"; h > a -> "home"; else -> "away" } }

  fun info(r: J, play: String): Info {
    // Only judgments with a non-empty selection take part in verdicts and in choosing the main
    // judgment.
    val judgments = r["judgments"].array.filter { !it["selection"].str.isNullOrEmpty() }
    val verdicts = judgments.map { j -> val o = outcome(r, j); Verdict(j["key"].str ?: "", o.first, o.second) }
    val target = if (play == "all") "result" else play
    // Prefers the judgment for the chosen play ("all" means result), else the first one; with
    // none, returns an Info with no judgment, events or pivot.
    val j = judgments.firstOrNull { it["key"].str == target } ?: judgments.firstOrNull()
      ?: return Info(null, "赛果已保存，赛前判断待补齐", "已有比赛事实可以回看。", verdicts, emptyList(), null)
    val audit = r["audit"]; val score = r["result"]["score"]; val pro = r["tier"].str == "pro"
    val own = outcome(r, j); val key = j["key"].str ?: "result"
    // The replay starts from 0:0, so the first event's "before" label is settled against 0:0.
    var previous: J = J.O(mapOf("home" to J.N(0.0), "away" to J.N(0.0)))
    val base = if (audit["timelineComplete"].truthy) audit["timeline"].array else emptyList()
    val enriched = base.map { e ->
      val before = settle(r, j, previous); val after = settle(r, j, e["score"])
      val now = leader(e["score"]); val changed = leader(previous) != leader(e["score"])
      previous = e["score"]
      Event(e, before, after, now, changed)
    }
    // For handicap and goals, the marker is the last event that changed the settlement label. For
    // result, it is the last lead change whose leader matches the final score's leader and holds
    // to the end. Example: timeline 1:0, 1:1, 2:1 with a 2:1 final gives leaders home, draw, home,
    // so the marker is the 2:1 event.
    val marker = if (key != "result") enriched.lastOrNull { it.before != it.after } else {
      val finalLeader = leader(score)
      enriched.withIndex().filter { (i, item) -> item.leadChanged && item.leader == finalLeader && enriched.drop(i).all { it.leader == item.leader } }.lastOrNull()?.value
    }
    val m = r["match"]; val home = score["home"].int ?: 0; val away = score["away"].int ?: 0; val pick = j["selection"].str ?: ""
    var conclusion: String; var detail: String
    // A pending settlement uses its own label as the detail text.
    if (own.second == "pending") {
      conclusion = "保留原判断，暂不判对错"
      detail = own.first
    } else when (key) {
      "goals" -> {
        conclusion = when (own.second) { "push" -> "进球数停在线位，属于走盘"; "win" -> "进球方向符合，仍要核对比赛路径"; else -> "总进球没有落在原判断一侧" }
        val total = home + away
        detail = "原判断 $pick；实际 $total 球。${if (marker != null) "${minuteLabel(marker)}′ 的进球把按此比分核对的状态从“${marker.before}”改为“${marker.after}”。" else "最终以完场比分核对，不把中途状态当定局。"}"
      }
      "handicap" -> {
        // Only this case reads the result judgment's tone, to flag a lost direction with a won
        // handicap.
        val resultTone = judgments.firstOrNull { it["key"].str == "result" }?.let { outcome(r, it).second }
        conclusion = if (own.second == "win" && resultTone == "loss") "胜负方向看错，让球条件却成立"
          else when(own.second){"win" -> "让球条件成立，不代表所有依据成立"; "push" -> "净胜球落在原线位，属于走盘"; else -> "实际净胜球没有满足原让球条件"}
        val direction = j["direction"].str ?: "home"
        val isAway = direction == "away"
        // The goal difference is taken from the chosen side's view, matching how outcome settles
        // the handicap.
        val rawDiff = if (isAway) away - home else home - away
        val handicapLine = j["line"].num ?: 0.0
        val side = m[direction].str ?: ""
        // A "+" is added only for positive lines.
        detail = "${side}净胜 $rawDiff 球，对照原让球 ${if (handicapLine > 0) "+" else ""}${Quotes.plain(handicapLine)}：${own.first}。胜平负和让球分别核对。"
      }
      else -> {
        if (own.second == "win") {
          // Only the pro tier checks whether the final score fit the listed scenarios.
          val offScript = pro && !audit["scenarioMatch"].truthy
          conclusion = if (offScript) "胜负方向对了，比分路径没有兑现" else "胜负方向符合实际结果"
          detail = if (marker != null) "${minuteLabel(marker)}′ 后" +
            (if (marker.leader == "draw") "比分保持平局" else "${m[marker.leader].str ?: ""}保持领先") +
            "直到终场。" + (if (offScript) "实际比分不在原报告列举的分支里。" else "结果符合不等于全部依据得到证明。")
            else "按终场比分核对方向；单场结果不能证明全部推演。"
        } else {
          conclusion = if (pro && audit["control"]["state"].str == "support") "控球预期成立，胜负推演失效" else "实际胜负偏离赛前首选"
          detail = if (marker != null) {
            // The team name comes from the match field named by the event's side value.
            val side = m[marker.e["side"].str ?: ""].str ?: ""
            val draw = marker.leader == "draw"
            "${minuteLabel(marker)}′ $side${if (draw) "扳平" else "取得领先"}，此后${if (draw) "双方没有再分出胜负" else "领先方未再改变"}。原选 $pick，最终 $home:$away。"
          } else "原选 $pick，最终 $home:$away；继续核对进球与实际出场，不凭比分补写战术原因。"
        }
      }
    }
    // For a settled result judgment, the headline compares the chosen direction with the actual
    // winner.
    if (own.second != "pending" && key == "result") {
      val actual = if (home > away) "home" else if (home < away) "away" else "draw"
      val pickText = if ((j["direction"].str ?: "") == "draw") "赛前看平" else "看好${m[j["direction"].str ?: ""].str ?: ""}取胜"
      conclusion = if (actual == "draw") "$pickText，最终打平" else "$pickText，${if (actual == (j["direction"].str ?: "")) "赛果方向一致" else "最终${m[actual].str ?: ""}获胜"}"
    } else if (own.second != "pending") {
      // Other settled markets get a headline made of the market word and the settlement label.
      conclusion = "${if (key == "goals") "进球" else "让球"}判断：${own.first}"
    }
    // The pivot is the marker event's own index field, not its position in the list.
    return Info(j, conclusion, detail, verdicts, enriched, marker?.e?.get("index")?.int)
  }

  /**
   * Settles the judgment as if the final score were the given score, keeping the frozen flag,
   * state and status.
   */
  private fun settle(r: J, judgment: J, score: J): String =
    outcome(r.with("result", r["result"].with("score", score)), judgment).first

  private fun minuteLabel(e: Event): String = e.e["minute_label"].str ?: ""

  /**
   * win maps to C.down and loss to C.up; unknown tones fall back to C.faint.
   */
  fun tone(t: String): Color = when (t) { "win" -> C.down; "loss" -> C.up; "push" -> C.muted; else -> C.faint }

  /** 把 review 行按 matchId×kickoff 组成卡片：筛选后取代表（可结算 > 有判断 > 无判断，同级 pro 优先），按开球时间倒序。 */
  fun groups(rows: List<J>, day: String, play: String): List<Group> {
    val byMatch = LinkedHashMap<String, MutableList<J>>()
    // Key is matchId|kickoff millis; an unparseable kickoff leaves the suffix empty, so such rows
    // with the same id share one bucket.
    for (j in rows) { val mid = j["match"]["id"].str ?: ""; val k = Dates.parse(j["match"]["kickoff"].str)?.toEpochMilli() ?: ""; byMatch.getOrPut("$mid|$k") { mutableListOf() }.add(j) }
    val result = byMatch.values.mapNotNull { js ->
      val filtered = js.filter { j ->
        if (day != "all" && j["reviewDay"].str != day) return@filter false
        if (play != "all" && !j["judgmentKeys"].array.contains(J.S(play))) return@filter false
        true
      }
      // Lowest rank wins: ready 0, with judgment keys 2, without 4, plus 1 for non-pro; ties keep
      // the first row. A bucket whose rows are all filtered out is dropped, but the group keeps
      // all rows of its bucket.
      val pick = filtered.minByOrNull { j -> (if (j["reviewState"].str == "ready") 0 else if (j["judgmentKeys"].array.isEmpty()) 4 else 2) + (if (j["tier"].str != "pro") 1 else 0) } ?: return@mapNotNull null
      Group(pick["match"]["id"].str ?: "", js, pick)
    }
    return result.sortedByDescending { group ->
      val judgment = group.primary
      // A primary with an unparseable kickoff sorts as 0, so it goes last.
      Dates.parse(judgment["match"]["kickoff"].str)?.toEpochMilli() ?: 0L
    }
  }
}
