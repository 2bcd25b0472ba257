/*
 * Each market pairs three packet field names in `keys` with three column `headers` by position;
 * for `Handicap` and `Totals` the middle column holds the line.
 */
package com.welnorix.footmesh.ui

/** OddsMarket — one market tab. */
enum class OddsMarket(val raw: String, val tab: String, val keys: List<String>, val headers: List<String>) {
    OneXTwo("one_x_two", "欧赔", listOf("home_odds", "draw_odds", "away_odds"), listOf("主胜", "平局", "客胜")),
    Handicap("handicap", "亚盘", listOf("home_decimal_odds", "home_line", "away_decimal_odds"), listOf("主队", "盘口", "客队")),
    Totals("totals", "大小球", listOf("over_decimal_odds", "line", "under_decimal_odds"), listOf("大球", "进球数", "小球")),
}
