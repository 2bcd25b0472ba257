/*
 * Builds the lineup tab of a fixture screen from three JSON inputs: the fixture entry, a lineup
 * view and live match data. teams() runs once per input change and turns them into one LTeam per
 * side, home then away. Each LTeam carries an "official", an "expected" and a "previous" lineup,
 * each set to J.Null when its source fails that kind's checks, plus a merged absence list.
 * LineupTab keeps the chosen kind and the tapped player as state. PitchHalf draws each side's
 * formation from grid cells, HalfHeader adds the name, formation and coach, and PlayerSheet shows
 * the tapped player in a bottom sheet.
 */
package com.welnorix.footmesh.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.Fmt
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.core.Names

/**
 * Kind keys paired with their display labels; the keys must match the views map built in teams(),
 * because LineupTab reads views with !! and the sheet finds its label with first.
 */
private val kinds = listOf("expected" to "预计阵容", "previous" to "上一场阵容", "official" to "正式首发")
private val pitch = Color(0xFF2E7D4F)

// First non-empty player list among the known keys.
private fun people(source: J): List<J> = listOf("players", "reported_or_projected_players", "roles")
    .map { source[it].array }.firstOrNull { it.isNotEmpty() } ?: emptyList()
/**
 * Uses "player_id" and falls back to "id" only when player_id is null; enrich() matches lineup
 * entries to squad profiles on this value.
 */
private fun J.pid(): String = Fmt.clean(this["player_id"].let { if (it.isNull) this["id"] else it })

/**
 * For each side, merges squad profiles into the lineup entries, checks each of the three lineup
 * kinds and collects absences; kickoff is parsed once and only the "previous" date check reads it.
 */
private fun teams(entry: J, view: J, live: J): List<LTeam> {
    val kickoff = Dates.parse(entry["kickoff"].str)
    return listOf("home", "away").map { side ->
        val players = view["players"][side].array
        // Live data is used only when its fixture id equals this entry's id, so starters from a
        // live feed for another match are ignored.
        val liveFixture = live["match"]["fixture_id"].str == entry["id"].str
        // The official lineup comes from the first source that qualifies. Live starters qualify
        // when exactly 11 are listed, and they are copied into "players" so people() finds them.
        // Next is the expected lineup, if the provider marked it as this match's formal lineup.
        // Otherwise there is no source, and the official view becomes J.Null.
        val officialRaw = when {
            liveFixture && live["lineups"][side]["starters"].array.size == 11 -> live["lineups"][side].with("players", live["lineups"][side]["starters"])
            view["expected"][side]["lineup_kind"].str == "target_formal" &&
                view["expected"][side]["authority"].str == "provider_reported_target_match_lineup" -> view["expected"][side]
            else -> null
        }
        // Merges the squad profile of the same player under the lineup entry's own fields.
        fun J.enrich(): J {
            // Looks up the profile by the shared pid; an entry with no squad match gets J.Null as
            // its profile, so the profile fallbacks below supply nothing.
            val profile = players.firstOrNull { it.pid() == pid() } ?: J.Null
            // Profile fields are added first and lineup fields second, so the lineup value wins on
            // any key both share.
            return J.O((profile.obj + obj).toMutableMap().apply {
                put("side", J.S(side)); put("player_id", J.S(this@enrich.pid()))
                // The name is taken from lineup "player_name", then lineup "name", then the
                // profile's "player_name"; position tries "position", then "pos", then the
                // profile's "registered_position" in the same way.
                put("player_name", this@enrich["player_name"].let { if (it.isNull) this@enrich["name"] else it }.let { if (it.isNull) profile["player_name"] else it })
                put("position", this@enrich["position"].let { if (it.isNull) this@enrich["pos"] else it }.let { if (it.isNull) profile["registered_position"] else it })
                // Here this is the merged map. A number already taken from the lineup or the
                // profile is kept, and the entry's "shirt_number" is written only when no number
                // exists.
                if (this["number"] == null || this["number"] == J.Null) put("number", this@enrich["shirt_number"].let { if (it.isNull) this@enrich["number"] else it })
            })
        }
        // Returns null when the lineup does not qualify for the requested kind.
        fun normalize(raw: J, kind: String): J? {
            val list = people(raw)
            if (list.isEmpty()) return null
            if (kind == "previous") {
                val date = Dates.parse(raw["source_kickoff_at"].str ?: raw["date"].str)
                // A previous lineup is kept only when both dates parse, its date is strictly
                // before this kickoff and it comes from another fixture. For example, a source
                // dated one day before kickoff passes, while one stamped exactly at kickoff fails
                // the >= test.
                if (date == null || kickoff == null || date >= kickoff || Fmt.clean(raw["source_fixture_id"]) == (entry["id"].str ?: "")) return null
            }
            // An official lineup needs exactly 11 starters; 10 or 12 returns null.
            if (kind == "official" && list.size != 11) return null
            // An expected lineup that is already marked official or formal is not shown as a
            // prediction.
            if (kind == "expected" && (raw["is_official"].truthy || raw["lineup_kind"].str in setOf("target_formal", "historical_formal"))) return null
            // Copies the raw lineup and replaces "players" with the enriched list from whichever
            // key people() picked, so later code reads only "players". Substitutes are enriched
            // the same way.
            return J.O(raw.obj.toMutableMap().apply {
                // Prefers "formation" and falls back to the reported-or-projected formation when
                // it is null.
                put("formation", raw["formation"].let { if (it.isNull) raw["reported_or_projected_formation"] else it })
                put("players", J.A(list.map { it.enrich() }))
                put("substitutes", J.A(raw["substitutes"].array.map { it.enrich() }))
            })
        }
        // Squad statuses that count as absent; a player with any other reported_status stays off
        // the injury list.
        val unavailable = setOf("unavailable", "questionable", "suspended", "doubtful")
        val injuries = players.filter { it["reported_status"].str in unavailable }.map {
            val status = it["reported_status"].str
            // "suspended" maps to the suspension label, questionable and doubtful to the doubtful
            // label, and unavailable to the absent label; the reason prefers injury_reason over
            // reason.
            it.enrich().with("status", J.S(when (status) { "suspended" -> "停赛"; "questionable", "doubtful" -> "出战存疑"; else -> "缺席" }))
                .with("reason", it["injury_reason"].let { r -> if (r.isNull) it["reason"] else r })
        }.toMutableList()
        // Adds view absences that the squad statuses did not cover, matched only by player_name;
        // entries without a name are skipped and names already listed are dropped.
        view["absences"][side].array.forEach { a ->
            val name = a["name"].str ?: a["player_name"].str ?: ""
            // The status is chosen in order: the doubtful flag first, then any reason or injury
            // text that contains "suspend" or "card" in any case (for example "Red card" gives
            // suspended), else absent.
            if (name.isNotEmpty() && injuries.none { it["player_name"].str == name }) injuries.add(J.O(mapOf("player_name" to J.S(name), "side" to J.S(side), "reason" to J.S(a["reason"].str ?: a["injury"].str ?: ""), "status" to J.S(if (a["doubtful"].truthy) "出战存疑" else if (Regex("suspend|card", RegexOption.IGNORE_CASE).containsMatchIn(a["reason"].str ?: a["injury"].str ?: "")) "停赛" else "缺席"))))
        }
        // The views map always holds all three kind keys, with J.Null where normalize rejected the
        // lineup. The last argument records whether the view had absence data at all, which later
        // picks the empty-list message.
        LTeam(side, Names.team(entry, side), mapOf("official" to (officialRaw?.let { normalize(it, "official") } ?: J.Null), "expected" to (normalize(view["expected"][side], "expected") ?: J.Null), "previous" to (normalize(view["previous"][side], "previous") ?: J.Null)), injuries, !view["absences"].isNull)
    }
}

// Groups players by the "row:col" grid; null when any grid is missing, duplicated or malformed.
private fun pitchRows(players: List<J>): List<List<J>>? {
    // The "0:0" default is never read once the checks below pass, since every player then has a
    // valid grid.
    fun J.row(): Int = (this["grid"].str ?: "0:0").split(":")[0].toInt()
    fun J.col(): Int = (this["grid"].str ?: "0:0").split(":")[1].toInt()
    val grids = players.mapNotNull { it["grid"].str }
    // Rejects an empty list, any player without a grid and any two players on the same cell.
    if (players.isEmpty() || grids.size != players.size || grids.toSet().size != grids.size) return null
    // Rows 1–8 and columns 1–11 are allowed; for example "4:10" passes, while "0:1", "9:1" and
    // "4:12" fail.
    val gridPattern = Regex("^([1-8]):([1-9]|10|11)$")
    if (!grids.all { gridPattern.matches(it) }) return null
    // Distinct rows in ascending order, each filled by column; for example grids 1:1, 2:2, 2:1
    // give [[1:1], [2:1, 2:2]].
    val rows = players.map { it.row() }.toSortedSet()
    return rows.map { row -> players.filter { it.row() == row }.sortedBy { it.col() } }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable fun LineupTab(entry: J, view: J, live: J) {
    // Starts on the expected lineup; Segmented writes the chosen key back.
    var kind by remember { mutableStateOf("expected") }
    // The player shown in the bottom sheet; null hides the sheet.
    var selected by remember { mutableStateOf<J?>(null) }
    // Recomputed only when one of the three inputs changes, not when the kind or the selection
    // changes.
    val list = remember(entry, view, live) { teams(entry, view, live) }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        Segmented(kinds, kind) { kind = it }
        Row(verticalAlignment = Alignment.Top) {
            Text(L(when (kind) { "previous" -> "两队最近一场实际首发"; "expected" -> "本场预计出场人员"; else -> "本场已确认出场名单" }), Modifier.weight(1f), fontSize = 14.sp, color = C.ink, fontWeight = FontWeight.SemiBold)
            Text(L(when (kind) { "previous" -> "各队比赛日期见教练栏"; "expected" -> "赛前预计 · 以正式名单为准"; else -> "评分随已保存的比赛统计更新" }), fontSize = 11.sp, color = C.muted)
        }
        Column(Modifier.clip(RoundedCornerShape(12.dp)).background(pitch)) {
            // Both halves share one green rounded background, home first, then away.
            list.forEach { team -> PitchHalf(team, kind) { selected = it } }
        }
        // Each block shows both teams side by side; starters and substitutes follow the chosen
        // kind, while the injury list is the same for every kind.
        listOf("players" to "首发球员", "substitutes" to "替补席", "injuries" to "伤停名单").forEach { (key, label) ->
            Block(label, when (key) { "injuries" -> "本场人员状态"; "players" -> when (kind) { "official" -> "本场评分"; "previous" -> "上一场评分"; else -> "预计名单 · 非正式首发" }; else -> "所选阵容名单" }) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    list.forEach { team ->
                        val members = if (key == "injuries") team.injuries else team.views[kind]!![key].array
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                            Row(verticalAlignment = Alignment.Top) { Text(team.name, Modifier.weight(1f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = C.ink, maxLines = 1, overflow = TextOverflow.Ellipsis); Text("${members.size}${L("人")}", fontSize = 10.sp, color = C.muted) }
                            // Tapping a row opens the sheet with the team name added, because
                            // PlayerSheet reads "teamName".
                            members.forEach { p -> Row(Modifier.fillMaxWidth().clickable { selected = p.with("teamName", J.S(team.name)) }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                PlayerFace(p, 26.dp); Column(Modifier.weight(1f)) {
                                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) { p["number"].int?.let { Text("$it", fontSize = 10.sp, color = C.muted) }; Text(p["player_name"].str ?: "", fontSize = 13.sp, color = C.ink, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                                    Text(L(Fmt.position(p["position"].str)), fontSize = 10.sp, color = C.muted)
                                    if (key == "injuries") { val status = p["status"].str ?: ""; Text(L(status), fontSize = 10.sp, color = if (p["status"].str == "出战存疑") C.warn else C.live, fontWeight = FontWeight.SemiBold); Text(L(Fmt.reason(p["reason"].str).ifEmpty { "原因待更新" }), fontSize = 10.sp, color = C.muted) }
                                }
                            } }
                            // The empty message for injuries depends on team.known, that is,
                            // whether absence data existed; for substitutes it depends on whether
                            // the kind is expected.
                            if (members.isEmpty()) Text(L(if (key == "injuries") { if (team.known) "暂无已确认伤停" else "伤停资料暂未取得" } else if (key == "substitutes") { if (kind == "expected") "预计替补暂未提供" else "替补名单暂未取得" } else "首发名单暂未取得"), fontSize = 12.sp, color = C.faint)
                        }
                    }
                }
            }
        }
        Note("— 表示该项资料暂未提供。评分对应所选比赛，预计阵容不展示比赛评分。")
    }
    // The sheet subtitle is the current kind's label, unless the player carries a status, as
    // injury-list entries do; then the injury label is used.
    selected?.let { p -> ModalBottomSheet(onDismissRequest = { selected = null }, containerColor = C.surface) { PlayerSheet(p, L(if (p["status"].isNull) kinds.first { it.first == kind }.second else "本场伤停"), kind) } }
}

/**
 * Draws one side's half of the pitch for the chosen kind and reports taps through pick.
 */
@Composable private fun PitchHalf(team: LTeam, kind: String, pick: (J) -> Unit) {
    val view = team.views[kind] ?: J.Null
    val players = view["players"].array
    // Home rows keep ascending order and away rows are reversed. The header comes after the home
    // rows but before the away rows, so the two headers meet in the middle and row 1 of each side
    // sits at the outer edge. When the grid is invalid, players are listed by position group G, D,
    // M and F instead, and players with any other position string are left out.
    val gridRows = pitchRows(players)?.let { if (team.side == "home") it else it.reversed() }
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (team.side == "away") HalfHeader(team, view, kind)
        if (players.isEmpty()) Column(Modifier.padding(vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(L(when (kind) { "official" -> "正式首发暂未取得"; "previous" -> "上一场名单暂未取得"; else -> "预计阵容暂未取得" }), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
            Text(L(if (kind == "official") "取得后在这里展示本场首发与替补" else "已有的替补和伤停仍在下方保留"), fontSize = 12.sp, color = Color.White)
        } else if (gridRows != null) {
            gridRows.forEach { row -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                row.forEach { p -> Column(Modifier.weight(1f).clickable { pick(p.with("teamName", J.S(team.name))) }, verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(contentAlignment = Alignment.BottomEnd) {
                        Box(Modifier.border(1.5.dp, Color.White, CircleShape)) { PlayerFace(p, 32.dp) }
                        p["number"].int?.let { Text("$it", fontSize = 9.sp, fontWeight = FontWeight.Bold, color = pitch, modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.White).padding(horizontal = 3.dp)) }
                    }
                    Text(p["player_name"].str ?: "", fontSize = 10.sp, color = Color.White, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
                } }
            } }
        } else { Text(L("站位未提供 · 按球员位置展示"), fontSize = 12.sp, color = Color.White.copy(alpha = .85f)); listOf("G", "D", "M", "F").forEach { g -> val row = players.filter { it["position"].str == g }; if (row.isNotEmpty()) Text("${L(Fmt.positions[g]!!)}：${row.mapNotNull { it["player_name"].str }.joinToString("、")}", fontSize = 12.sp, color = Color.White) } }
        // The divider after the home header separates the two halves.
        if (team.side == "home") { HalfHeader(team, view, kind); HorizontalDivider(color = Color.White.copy(alpha = .5f)) }
    }
}

/**
 * Shows the team name, the home or away badge and the formation, then the coach; for previous
 * lineups it also shows that match's date and opponent.
 */
@Composable private fun HalfHeader(team: LTeam, view: J, kind: String) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) { Text(team.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Color.White); Text(L(if (team.side == "home") "主" else "客"), fontSize = 10.sp, color = Color.White, modifier = Modifier.padding(start = 6.dp).background(Color.White.copy(alpha = .2f)).padding(horizontal = 4.dp)); Spacer(modifier = Modifier.weight(1f)); Text(view["formation"].str ?: L("阵型未提供"), fontSize = 14.sp, color = Color.White) }
        // The coach may be a plain string or an object with a "name" field.
        Row(verticalAlignment = Alignment.Top) { val coach = view["coach"].str ?: view["coach"]["name"].str ?: L("暂未提供"); Text(L("主教练") + " " + coach, Modifier.weight(1f), fontSize = 11.sp, color = Color.White.copy(alpha = .85f)); if (kind == "previous" && !view.isNull) Text("${Dates.dateTime(view["source_kickoff_at"].str ?: view["date"].str)} · ${L("对")} ${view["opponent_name"].str ?: view["opponent"].str ?: L("对手未提供")}", fontSize = 11.sp, color = Color.White.copy(alpha = .85f)) }
    }
}

/**
 * Bottom-sheet card for one player: face, name, team and kind label, then stat rows in which any
 * missing integer shows as "—".
 */
@Composable fun PlayerSheet(p: J, kindLabel: String, kind: String) {
    Column(Modifier.fillMaxWidth().padding(20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        PlayerFace(p, 64.dp); Text(p["player_name"].str ?: "", fontSize = 19.sp, fontWeight = FontWeight.Bold, color = C.ink); Text("${p["teamName"].str ?: ""} · $kindLabel", fontSize = 14.sp, color = C.muted)
        listOf("号码" to (p["number"].int?.let { "$it${L("号")}" } ?: "—"), "位置" to L(Fmt.position(p["position"].str)), "年龄" to (p["age"].int?.toString() ?: "—"), "首发" to (p["starts"].int?.toString() ?: "—"), "分钟" to (p["minutes"].int?.toString() ?: "—"), "进球" to (p["goals"].int?.toString() ?: "—"), "助攻" to (p["assists"].int?.toString() ?: "—")).forEach { (n, v) -> Row(Modifier.fillMaxWidth(.7f), verticalAlignment = Alignment.Top) { Text(L(n), Modifier.weight(1f), fontSize = 14.sp, color = C.muted); Text(v, fontSize = 14.sp, color = C.ink) } }
        // Shown when the entry has a status, as injury-list entries do; an empty reason falls back
        // to a placeholder.
        p["status"].str?.let { Text("${L(it)} · ${L(Fmt.reason(p["reason"].str).ifEmpty { "原因暂未提供" })}", fontSize = 14.sp, color = C.live) }
        // Expected lineups get an extra note that they are not the formal lineup.
        if (kind == "expected") Note("预计名单，不代表正式首发；没有本场评分。")
        Note("已存赛前比赛记录，未提供完整统计范围。不是本场表现。")
    }
}
