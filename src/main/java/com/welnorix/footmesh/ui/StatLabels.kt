/*
 * Translates English statistics keys into Chinese display labels and sorts keys into ordered
 * sections. group returns one of the section ids listed in groups, and percent flags keys whose
 * values are shown as percentages.
 */
package com.welnorix.footmesh.ui

// Chinese display names for the English statistics keys.
object StatLabels {
    val labels: Map<String, String> = mapOf(
        "Key Passes" to "关键传球",
        "Tackles" to "抢断",
        "Interceptions" to "拦截",
        "Player Blocks" to "球员封堵",
        "Duels" to "对抗",
        "Duels Won" to "对抗成功",
        "Dribbles Attempts" to "尝试过人",
        "Dribbles Success" to "成功过人",
        "Fouls Drawn" to "被犯规",
        "Goals" to "进球",
        "Corner Kicks" to "角球",
        "Total Shots" to "射门",
        "Shots on Goal" to "射正",
        "Shots off Goal" to "射偏",
        "Blocked Shots" to "封堵射门",
        "Shots insidebox" to "禁区内射门",
        "Shots outsidebox" to "禁区外射门",
        "expected_goals" to "预期进球",
        "goals_prevented" to "阻止进球",
        "Goalkeeper Saves" to "扑救",
        "Yellow Cards" to "黄牌",
        "Red Cards" to "红牌",
        "Fouls" to "犯规",
        "Ball Possession" to "控球率",
        "Total passes" to "传球",
        "Passes accurate" to "准确传球",
        "Passes %" to "传球成功率",
        "Offsides" to "越位",
        "Free Kicks" to "任意球",
    )

    // Grouped section order and titles.
    val groups: List<Pair<String, String>> = listOf(
        "corners" to "角球",
        "shots" to "射门",
        "cards" to "牌数 / 犯规",
        "possession" to "控球 / 传球",
        "other" to "其他统计",
    )

    fun group(k: String): String {
        // Without this exact check, "Corner Kicks" matches none of the patterns below and would
        // land in "other".
        if (k == "Corner Kicks") return "corners"
        // Attack, defense, and defensive results all put in shots
        if (k.contains(Regex("shot|goal|save|tackle|interception|block|duel|dribble", RegexOption.IGNORE_CASE))) return "shots"
        // Reached only when no shots pattern matched, so "Fouls Drawn" lands here while
        // "goals_prevented" already went to shots via "goal".
        if (k.contains(Regex("card|foul", RegexOption.IGNORE_CASE))) return "cards"
        // Patterns match any substring, ignoring case, so both "Ball Possession" and "Passes %"
        // land here.
        if (k.contains(Regex("possession|pass", RegexOption.IGNORE_CASE))) return "possession"
        // "Offsides" and "Free Kicks" match nothing above and end up here.
        return "other"
    }

    /**
     * "Ball Possession" is matched by exact name, and "Passes %" by its percent sign.
     */
    fun percent(k: String): Boolean =
        k == "Ball Possession" || k.contains(Regex("%|percentage", RegexOption.IGNORE_CASE))
}
