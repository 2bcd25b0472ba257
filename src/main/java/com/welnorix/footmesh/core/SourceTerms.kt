/*
 * Translates the data source's field values into Chinese display strings, using fixed lookup
 * tables for market names, outcome words, player positions and miscellaneous values, plus regexes
 * for numeric and advice forms. Each public function takes a nullable string, tries exact table
 * matches first and then patterns, and sends the Chinese text it builds through L. Unrecognised
 * input comes back essentially as given. label splits compound outcomes on "/" and runs each piece
 * through part. The object holds only read-only maps and compiled regexes, so calls can come in
 * any order.
 */
package com.welnorix.footmesh.core

import kotlin.math.abs

/**
 * Turns the data source's English field values into Chinese for display.
 * Known terms are mapped and passed through [L]; unknown values are returned unchanged.
 */
object SourceTerms {
    /**
     * Keys must match the source's market name exactly, including case and punctuation, because
     * market does a plain map lookup. For example, "Both Teams Score - First Half" and "Both Teams
     * To Score - Second Half" are distinct keys.
     */
    private val markets = mapOf(
        "Match Winner" to "胜平负",
        "Asian Handicap" to "亚洲让球",
        "Goals Over/Under" to "大小球",
        "Draw No Bet" to "平局退款",
        "Home/Away" to "胜负（无平局）",
        "Second Half Winner" to "下半场胜平负",
        "Goals Over/Under First Half" to "上半场大小球",
        "Goals Over/Under - Second Half" to "下半场大小球",
        "Both Teams Score" to "双方均进球",
        "Exact Score" to "准确比分",
        "Highest Scoring Half" to "进球较多的半场",
        "Correct Score - First Half" to "上半场准确比分",
        "Correct Score - Second Half" to "下半场准确比分",
        "Double Chance" to "双重机会",
        "First Half Winner" to "上半场胜平负",
        "Double Chance - First Half" to "上半场双重机会",
        "Double Chance - Second Half" to "下半场双重机会",
        "Both Teams Score - First Half" to "上半场双方均进球",
        "Both Teams To Score - Second Half" to "下半场双方均进球",
        "Odd/Even" to "进球单双",
        "Odd/Even - First Half" to "上半场进球单双",
        "Odd/Even - Second Half" to "下半场进球单双",
        "Home Team Score a Goal" to "主队是否进球",
        "Away Team Score a Goal" to "客队是否进球",
        "Home team will score in both halves" to "主队两个半场均进球",
        "Away team will score in both halves" to "客队两个半场均进球",
        "HT/FT Double" to "半场/全场",
        "Handicap Result" to "让球胜平负",
        "Team To Score First" to "首个进球球队",
        "Team To Score Last" to "最后进球球队",
        "Total - Home" to "主队进球大小",
        "Total - Away" to "客队进球大小",
        "Handicap Result - First Half" to "上半场让球胜平负",
        "Asian Handicap First Half" to "上半场亚洲让球",
        "Home Odd/Even" to "主队进球单双",
        "Away Odd/Even" to "客队进球单双",
        "Result/Total Goals" to "赛果与总进球",
        "Asian Handicap (2nd Half)" to "下半场亚洲让球",
        "Home Team Total Goals(1st Half)" to "上半场主队进球大小",
        "Away Team Total Goals(1st Half)" to "上半场客队进球大小",
        "Home Team Total Goals(2nd Half)" to "下半场主队进球大小",
        "Away Team Total Goals(2nd Half)" to "下半场客队进球大小",
        "European Handicap (2nd Half)" to "下半场欧洲让球",
        "To Score in Both Halves" to "两个半场均有进球",
        "First Team to Score (3 way) 1st Half" to "上半场首个进球球队",
        "Win Both Halves" to "两个半场均获胜",
        "Win To Nil" to "零封获胜",
        "Exact Goals Number" to "准确进球数",
        "To Win Either Half" to "任一半场获胜",
        "Home Team Exact Goals Number" to "主队准确进球数",
        "Away Team Exact Goals Number" to "客队准确进球数",
        "Second Half Exact Goals Number" to "下半场准确进球数",
        "Results/Both Teams Score" to "赛果与双方均进球",
        "Exact Goals Number - First Half" to "上半场准确进球数",
        "Clean Sheet - Home" to "主队零失球",
        "Clean Sheet - Away" to "客队零失球",
        "Corners 1x2" to "角球胜平负",
        "Corners Over Under" to "角球大小",
        "Winning Margin" to "净胜球数",
        "To Score In Both Halves By Teams" to "球队两个半场均进球",
        "Total Goals/Both Teams To Score" to "总进球与双方均进球",
        "Goal Line" to "进球线",
        "Goal Line (1st Half)" to "上半场进球线",
        "Corners Asian Handicap" to "角球亚洲让球",
        "Home Corners Over/Under" to "主队角球大小",
        "Away Corners Over/Under" to "客队角球大小",
        "Total Corners (3 way)" to "角球总数（三项）",
        "Total Corners (1st Half)" to "上半场角球总数",
        "Number Of Goals In Match" to "全场进球数",
        "Away Highest Scoring Half" to "客队进球较多的半场",
        "Home Highest Scoring Half" to "主队进球较多的半场",
        "To Win From Behind" to "落后逆转获胜",
        "Corners. Total (Range)" to "角球总数区间",
        "Corners Race To" to "率先获得指定角球数",
        "Multicorners" to "角球乘积",
        "Win to Nil - Away" to "客队零封获胜",
        "Win to Nil - Home" to "主队零封获胜",
        "Scoring Draw" to "有进球平局",
        "1x2 - 60 minutes" to "60 分钟胜平负",
        "1x2 - 30 minutes" to "30 分钟胜平负",
        "1x2 - 15 minutes" to "15 分钟胜平负",
        "1x2 - 75 minutes" to "75 分钟胜平负",
        "Corners. Odd/Even" to "角球单双",
        "Corners. Double Chance" to "角球双重机会",
        "First 10 min Winner" to "前 10 分钟胜平负",
        "Draw No Bet (1st Half)" to "上半场平局退款",
        "Draw No Bet (2nd Half)" to "下半场平局退款",
        "Corners. European Handicap" to "角球欧洲让球",
        "Away win both halves" to "客队两个半场均获胜",
        "Home win both halves" to "主队两个半场均获胜",
        "Corners. total between 0 and 10m" to "前 10 分钟角球数",
        // --- player props / other ---
        "Own Goal" to "乌龙球",
        "Anytime Goal Scorer" to "任意时间进球球员",
        "First Goal Scorer" to "首个进球球员",
        "Last Goal Scorer" to "最后进球球员",
        "Away Anytime Goal Scorer" to "客队任意时间进球球员",
        "Away First Goal Scorer" to "客队首个进球球员",
        "Away Last Goal Scorer" to "客队最后进球球员",
        "Home Anytime Goal Scorer" to "主队任意时间进球球员",
        "Home First Goal Scorer" to "主队首个进球球员",
        "Home Last Goal Scorer" to "主队最后进球球员",
        "To Score A Penalty" to "罚进点球",
        "To Miss A Penalty" to "罚失点球",
        "First Goal Method" to "首个进球方式",
        "Cards Over/Under" to "牌数大小",
        "Cards Asian Handicap" to "牌数亚洲让球",
        "Home Team Total Cards" to "主队总牌数",
        "Away Team Total Cards" to "客队总牌数",
        "Cards European Handicap" to "牌数欧洲让球",
        "Shots.1x2" to "射门数胜平负",
        "Total ShotOnGoal" to "射正总数",
        "Player Singles" to "球员单项",
        "ShotOnTarget 1x2" to "射正数胜平负",
        "Total Shots" to "射门总数",
        "Home Player Shots" to "主队球员射门",
        "Away Player Shots" to "客队球员射门",
        "Player to Score or Assist" to "球员进球或助攻",
        "Goalkeeper Saves" to "门将扑救",
        "Away Player Shots Total" to "客队球员射门总数",
        "First Card Received (3 way)" to "首张牌归属",
        "Cards over/under between 0 and 10 m" to "前 10 分钟牌数大小",
        "Player Triples" to "球员三项",
        "Player Fouls Committed" to "球员犯规数",
        "Both Teams To Score in Both Halves" to "两个半场双方均进球",
        "Home Goal Method Header" to "主队头球进球",
        "Away Goal Method Header" to "客队头球进球",
        "Goal Method Outside the Box" to "禁区外进球",
        "Away Player Shots On Target Total" to "客队球员射正总数"
    )

    // --- value-side tokens (exact matches) ---
    private val words = mapOf(
        "Home" to "主队", "Away" to "客队", "Draw" to "平局", "Yes" to "是", "No" to "否",
        "Odd" to "单数", "Even" to "双数", "1st Half" to "上半场", "2nd Half" to "下半场",
        "No goal" to "无进球", "Score Draw" to "有进球平局", "No Goalscorer" to "无进球球员"
    )
    // Player position tokens (singles rows: player name followed by "(F)")
    private val pos = mapOf(
        "Goalkeeper" to "门将", "Defender" to "后卫", "Midfielder" to "中场", "Attacker" to "前锋",
        "G" to "门将", "D" to "后卫", "M" to "中场", "F" to "前锋", "A" to "前锋"
    )

    // --- misc value tokens (advice, venue) ---
    private val misc = mapOf(
        "Win or draw" to "胜或平",
        "grass" to "天然草",
        "artificial turf" to "人工草",
        "No predictions available" to "暂无预测"
    )

    /**
     * These four patterns are anchored to the whole part and ignore case, so "over 2.5" matches
     * and yields "大于 2.5". The captured number is copied as written, not reformatted.
     */
    private val over = Regex("^Over ([\\d.]+)$", RegexOption.IGNORE_CASE)
    private val under = Regex("^Under ([\\d.]+)$", RegexOption.IGNORE_CASE)
    private val exactly = Regex("^Exactly (\\d+)$", RegexOption.IGNORE_CASE)
    private val more = Regex("^more (\\d+)$", RegexOption.IGNORE_CASE)
    /**
     * This pattern is case-sensitive. It needs Home, Away or Draw, then one space and an
     * optionally signed number, e.g. "Home -1".
     */
    private val side = Regex("^(Home|Away|Draw) ([+-]?[\\d.]+)$")
    // Under/Over line: "+6.5" -> 大于 6.5, "-3.5" -> 小于 3.5.
    private val uo = Regex("^([+-])([\\d.]+)$")
    // `predictions.advice` forms; an optional " and ±N goals" adds a secondary condition.
    private val chance = Regex(
        "^(?:Combo )?Double chance : (?:(.+?) or draw|draw or (.+?))(?: and ([+-])([\\d.]+) goals)?$",
        RegexOption.IGNORE_CASE
    )
    /**
     * The lazy capture and the anchored optional suffix split "Winner : Team A and +1.5 goals"
     * into team "Team A", sign "+" and number "1.5". Without the suffix, the whole remainder is
     * taken as the team.
     */
    private val winner = Regex(
        "^(?:Combo )?Winner : (.+?)(?: and ([+-])([\\d.]+) goals)?$",
        RegexOption.IGNORE_CASE
    )
    // Some labels embed the signed line at the end ("1st Half -2.5").
    private val trailing = Regex("([+-]?\\d+(?:\\.\\d+)?)\\s*$")

    /**
     * A null name gives "". An unknown name is returned as is.
     */
    fun market(name: String?): String = name?.let { markets[it]?.let(::L) ?: it } ?: ""

    /**
     * Returns null to tell label that this part is unknown. Exact words are tried first, then each
     * pattern in turn, and the first match returns.
     */
    private fun part(p: String): String? {
        words[p]?.let { return L(it) }
        over.find(p)?.let { return L("大于 ${it.groupValues[1]}") }
        under.find(p)?.let { return L("小于 ${it.groupValues[1]}") }
        exactly.find(p)?.let { return L("正好 ${it.groupValues[1]}") }
        more.find(p)?.let { return L("${it.groupValues[1]} 以上") }
        // Only the side word goes through L. The number is appended outside it, giving
        // "<translated 主队> -1" for "Home -1".
        side.find(p)?.let { m ->
            val s = words[m.groupValues[1]] ?: return null
            return "${L(s)} ${m.groupValues[2]}"
        }
        return null
    }

    /** Translates each /-separated part; returns the trimmed input if any part is unknown. */
    fun label(raw: String?): String {
        val v = raw?.trim().orEmpty()
        // A null input gives "". A blank or whitespace-only input returns the raw value with its
        // spaces kept.
        if (v.isEmpty()) return raw ?: ""
        val parts = v.split("/")
        // The non-local return inside map leaves the whole function at the first unknown part. So
        // "Home/Maybe" comes back as "Home/Maybe" rather than half-translated.
        val mapped = parts.map { part(it.trim()) ?: return v }
        // Parts are rejoined with "/" and no spaces; "Home / Draw" becomes the translated home
        // word, "/", then the translated draw word.
        return mapped.joinToString("/")
    }

    /* Returns the line with a leading space, or nothing when the label already ends with a number of
       the same absolute value (e.g. "大于 2" + line 2 would otherwise read "大于 2 2"). */
    fun lineAfter(label: String?, line: String?): String {
        // A null or empty line adds nothing, whatever the label.
        if (line.isNullOrEmpty()) return ""
        // Takes the last optionally signed number at the end of the label. For "1st Half -2.5"
        // this is -2.5; for a label with no trailing number it is null.
        val existingLine = trailing.find(label ?: "")?.groupValues?.get(1)?.toDoubleOrNull()
        val appendedLine = line.toDoubleOrNull()
        // Absolute values are compared, so the label "1st Half -2.5" with line "2.5" gives "",
        // while "大于 2" with line "3" gives " 3". If either value is not numeric, the line is
        // always appended.
        return if (existingLine != null && appendedLine != null && abs(existingLine) == abs(appendedLine)) "" else " $line"
    }
    /**
     * The lookup is exact-case, so "f" is not matched and is returned unchanged.
     */
    fun position(v: String?): String? = v?.let { pos[it]?.let(::L) ?: it }
    /**
     * The lowercase retry only helps keys stored in lowercase. "Grass" finds "grass", but "win or
     * draw" does not find "Win or draw".
     */
    fun misc(v: String?): String? = v?.let { (misc[it] ?: misc[it.lowercase()])?.let(::L) ?: it }
    fun underOver(v: String?): String? {
        // A null input returns null. Input that does not match returns the original untrimmed
        // value, not the trimmed one.
        val s = v?.trim() ?: return v
        val m = uo.find(s) ?: return v
        // For example, "+6.5" gives L("大于 6.5") and "-3.5" gives L("小于 3.5").
        return L((if (m.groupValues[1] == "+") "大于 " else "小于 ") + m.groupValues[2])
    }

    /**
     * An optional group that did not take part in the match shows up as "" in groupValues. In that
     * case the goals condition is dropped and the text ends after the main phrase.
     */
    private fun tail(sign: String, n: String): String {
        if (sign.isEmpty() || n.isEmpty()) return ""
        return "，且总进球" + (if (sign == "+") "大于 " else "小于 ") + n
    }

    /** Best-market advice text; translates known English forms and returns anything else unchanged. */
    fun advice(v: String?): String? {
        val s = v?.trim() ?: return v
        // Unlike misc(), this only tries an exact-case match before the patterns.
        misc[s]?.let { return L(it) }
        chance.find(s)?.let { m ->
            val sides = m.groupValues[1].ifEmpty { m.groupValues[2] }
            val suffix = tail(m.groupValues[3], m.groupValues[4])
            // The side text stays as the source wrote it inside the Chinese sentence. With a
            // suffix, "Team A or draw and -3.5 goals" reads "双重机会：Team A 不败，且总进球小于 3.5".
            return L("双重机会：$sides 不败$suffix")
        }
        winner.find(s)?.let { m -> return L("胜者：${m.groupValues[1]}${tail(m.groupValues[2], m.groupValues[3])}") }
        // Advice that matches nothing is returned untrimmed, exactly as received.
        return v
    }
}
