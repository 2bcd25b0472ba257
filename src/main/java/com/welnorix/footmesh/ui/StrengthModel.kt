/*
 * Builds a side-by-side strength comparison of a match's home and away teams from stored match
 * records read through J, and exposes it as dimensions, radar axes and a display list. `build`
 * gathers each side's past matches and trims them to a dated, deduplicated, venue-scoped window.
 * It then decides whether both sides play in the same competition and reads standings,
 * head-to-head and schedule data. The local `add` turns each dimension's measures into paired
 * scores through `relativePair`, counting one representative measure per group, and `refine` may
 * split attack, defence and schedule into result and process axes. `restricted` must be set before
 * the first `add` call, because `add` reads it to blank cross-competition scores.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.Fmt
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.Names
import kotlin.math.abs
import kotlin.math.ceil

/**
 * 实力对比模型：各维度、雷达与展示数据。
 */
class StrengthModel {
    /**
     * Every dimension built for the match, in build order, including those left unscored; `axes`
     * reads category scores from here.
     */
    var dimensions: List<Dimension> = emptyList()
    /**
     * Dimensions that passed the radar filter after `refine`, so attack, defence or schedule may
     * appear as two sub-axes carrying a parentId.
     */
    var radar: List<Dimension> = emptyList()
    /**
     * What the screen lists. When a radar exists, this is the radar plus the restricted form,
     * attack and defence dimensions; otherwise it is every dimension with at least one value.
     */
    var display: List<Dimension> = emptyList()
    /**
     * Per side (home first, away second), the finished, non-friendly, venue-scoped matches, newest
     * first and capped at `count`.
     */
    var recent: List<List<J>> = listOf(emptyList(), emptyList())
    /**
     * Up to ten past, non-friendly head-to-head rows, newest first, each carrying historical_home;
     * `recentMeetings` keeps those from the last 730 days.
     */
    var meetings: List<J> = emptyList()
    var recentMeetings: List<J> = emptyList()
    /**
     * Team names in `sides` order; index 0 is home.
     */
    var teams: List<String> = listOf("", "")
    /**
     * Epoch seconds fixed once by `build`; every past or future test within one build uses this
     * same value.
     */
    var cutoff: Double = now()
    /**
     * True when the two sides' recent matches are classified as "different" or "mixed"
     * competitions; form, attack and defence then get no radar score.
     */
    var restricted: Boolean = false

    /**
     * Three axes is the minimum for the radar; below that, `display` falls back to the full list.
     */
    val hasRadar: Boolean get() = radar.size >= 3

    /** 按七个固定分类汇总的雷达轴 */
    data class Axis(val id: String, val title: String, val scores: List<Double?>)

    /**
     * Always yields all seven categories, in `categoryTitles` order. A category counts as present
     * when a radar entry has it as id or parentId, so split sub-axes fold back onto their parent.
     * The scores then come from the parent in `dimensions`, not from the sub-axes, and absent
     * categories get [null, null].
     */
    val axes: List<Axis> get() {
        val available = radar.map { it.parentId ?: it.id }.toSet()
        return categoryTitles.map { (id, title) ->
            val s = if (id in available) dimensions.firstOrNull { it.id == id }?.scores ?: listOf(null, null)
                    else listOf<Double?>(null, null)
            Axis(id, title, s)
        }
    }

    companion object {
        /**
         * Index order used by every per-side list in this class: 0 is home, 1 is away.
         */
        val sides = listOf("home", "away")
        val categoryTitles = listOf(
            "attack" to "进攻", "defence" to "防守", "form" to "近期表现",
            "history" to "交锋与适配", "squad" to "阵容与用人", "league" to "赛事格局", "schedule" to "赛程与条件"
        )

        // 各维度的补充统计：key 为 metrics 中的字段，against 表示取对手一侧的数值
        data class Extra(val label: String, val key: String, val against: Boolean, val unit: String, val section: String)
        /**
         * Per dimension id, extra statistics that `add` appends to attack and defence. Only the
         * "Key Passes" entry is eligible for scoring; the rest are shown without counting.
         */
        val additional = mapOf(
            "attack" to listOf(
                Extra("场均关键传球", "Key Passes", false, "次", "机会创造"),
                Extra("场均禁区外射门", "Shots outsidebox", false, "次", "机会创造"),
                Extra("场均射偏", "Shots off Goal", false, "次", "机会创造"),
                Extra("场均射门被封堵", "Blocked Shots", false, "次", "机会创造"),
                Extra("场均控球率", "Ball Possession", false, "%", "组织与推进"),
                Extra("场均传球", "Total passes", false, "次", "组织与推进"),
                Extra("场均准确传球", "Passes accurate", false, "次", "组织与推进"),
                Extra("场均传球成功率", "Passes %", false, "%", "组织与推进"),
                Extra("场均尝试过人", "Dribbles Attempts", false, "次", "组织与推进"),
                Extra("场均成功过人", "Dribbles Success", false, "次", "组织与推进"),
                Extra("场均被犯规", "Fouls Drawn", false, "次", "组织与推进"),
            ),
            "defence" to listOf(
                Extra("场均被射门", "Total Shots", true, "次", "承压与门将"),
                Extra("场均让出角球", "Corner Kicks", true, "次", "承压与门将"),
                Extra("场均扑救", "Goalkeeper Saves", false, "次", "承压与门将"),
                Extra("场均阻止进球", "goals_prevented", false, "球", "承压与门将"),
                Extra("场均抢断", "Tackles", false, "次", "防守动作与对抗"),
                Extra("场均拦截", "Interceptions", false, "次", "防守动作与对抗"),
                Extra("场均球员封堵", "Player Blocks", false, "次", "防守动作与对抗"),
                Extra("场均对抗", "Duels", false, "次", "防守动作与对抗"),
                Extra("场均对抗成功", "Duels Won", false, "次", "防守动作与对抗"),
                Extra("场均犯规", "Fouls", false, "次", "犯规与纪律"),
                Extra("场均黄牌", "Yellow Cards", false, "张", "犯规与纪律"),
                Extra("场均红牌", "Red Cards", false, "张", "犯规与纪律"),
            ),
        )

        // 识别友谊赛
        private val friendly = Regex("""friendl|友谊""", RegexOption.IGNORE_CASE)
        /**
         * Current time as fractional epoch seconds, the unit used by `t` and by all day arithmetic
         * (86400 per day).
         */
        fun now() = System.currentTimeMillis() / 1000.0
        /**
         * Null when the string is missing or `Dates.parse` yields null; each caller picks its own
         * default (0.0 or infinity) for that case.
         */
        fun t(s: String?): Double? = Dates.parse(s)?.epochSecond?.toDouble()
        /**
         * Mean of the non-null entries, or null when the list is empty or all null; for example,
         * [2.0, null, 1.0] gives 1.5.
         */
        fun avg(v: List<Double?>): Double? = v.filterNotNull().takeIf { it.isNotEmpty() }?.average()
        fun id(v: J): String = Fmt.clean(v)
        /**
         * Match points from the team's own view: 3 for a win, 1 for a draw, 0 for a loss. A
         * missing score counts as 0, so a row missing both scores counts as a draw.
         */
        fun points(r: J): Double {
            val gf = r.get("goals_for").num ?: 0.0
            val ga = r.get("goals_against").num ?: 0.0
            return if (gf > ga) 3.0 else if (gf == ga) 1.0 else 0.0
        }

        /**
         * Returns, per side window, each row paired with the value the given label would average
         * over it, or null when the label is neither a mapped metric nor an event label. Direct
         * labels read metrics[key].for or .against. The three points-window labels slice the
         * newest-first window before scoring; for example, "此前5场场均积分" on 12 rows keeps rows 6 to
         * 10. Rows missing either score give null for every event label except goals for and goals
         * against.
         */
        fun samples(recent: List<List<J>>, label: String): List<List<Pair<J, Double?>>>? {
            val direct = mutableMapOf(
                "场均预期进球" to ("expected_goals" to false), "场均被创造xG" to ("expected_goals" to true),
                "场均射正" to ("Shots on Goal" to false), "场均被射正" to ("Shots on Goal" to true),
                "场均禁区射门" to ("Shots insidebox" to false), "场均被禁区射门" to ("Shots insidebox" to true),
                "场均射门" to ("Total Shots" to false), "场均角球" to ("Corner Kicks" to false),
            )
            // Adds every `additional` extra so detail statistics resolve the same way as the
            // built-in labels; an extra whose label already exists would replace that entry.
            for (extra in additional.values.flatten()) direct[extra.label] = extra.key to extra.against
            val event = listOf("场均进球", "场均失球", "场均积分", "近期走势积分",
                "胜率", "不败率", "零封率", "进球场次率", "进两球及以上占比", "失两球及以上占比",
                "此前5场场均积分", "最近5场场均积分", "最近3场场均积分")
            // Unknown labels end here, before any row is touched.
            if (direct[label] == null && label !in event) return null
            return recent.map { window ->
                val rows = when (label) {
                    "此前5场场均积分" -> window.drop(5).take(5)
                    "最近5场场均积分" -> window.take(5)
                    "最近3场场均积分" -> window.take(3)
                    else -> window
                }
                rows.map { r ->
                    val gf = r.get("goals_for").num
                    val ga = r.get("goals_against").num
                    val key = direct[label]
                    // Branch order matters: metric labels are resolved first, goals for and
                    // against need only their own score, and every later label needs both scores.
                    val v: Double? = when {
                        key != null -> {
                            val metric = r.get("metrics").get(key.first).get(if (key.second) "against" else "for")
                            metric.num
                        }
                        label == "场均进球" -> gf
                        label == "场均失球" -> ga
                        gf == null || ga == null -> null
                        label == "进两球及以上占比" -> if (gf >= 2) 100.0 else 0.0
                        label == "失两球及以上占比" -> if (ga >= 2) 100.0 else 0.0
                        label == "不败率" -> if (gf >= ga) 100.0 else 0.0
                        label == "零封率" -> if (ga == 0.0) 100.0 else 0.0
                        label == "胜率" -> if (gf > ga) 100.0 else 0.0
                        label == "进球场次率" -> if (gf > 0) 100.0 else 0.0
                        else -> if (gf > ga) 3.0 else if (gf == ga) 1.0 else 0.0
                    }
                    r to v
                }
            }
        }

        /** 双方数值的相对编码：以 50 为中点，差距越大偏离越多；lower 为真时数值低的一方得分高 */
        fun relativePair(a: Double, b: Double, lower: Boolean): List<Double> {
            // Splits 100 between the two sides by their share of the combined magnitude. For
            // example, a=2, b=1 gives edge 1/3 and [66.7, 33.3], or [33.3, 66.7] when lower is
            // true. Equal values or two zeros give [50, 50], and the pair always sums to 100.
            val total = abs(a) + abs(b)
            val edge = if (total > 0) (a - b) / total else 0.0
            val signed = 50 * edge * (if (lower) -1.0 else 1.0)
            return listOf(50.0 + signed, 50.0 - signed)
        }

        fun pair(m: Measure): List<Double> {
            val values = m.scoreValues ?: m.values
            // Uses scoreValues when present (the capped rest days). Both entries must be non-null,
            // which holds for measures that passed `metric`'s scored check; `add` and `refine`
            // pass only those.
            return relativePair(values[0]!!, values[1]!!, m.lower)
        }

        /**
         * Weighted points over the newest ten rows, relying on the newest-first order that `build`
         * produces. Rows 1–3 weigh 0.5/3 each, rows 4–5 weigh 0.15 each, rows 6–10 weigh 0.04
         * each, and the weights are renormalised by their sum. Example with four rows W, W, D, L:
         * the weights sum to 0.65, and the result is (3+3+1)×0.5/3 ÷ 0.65 ≈ 1.79. Empty input
         * gives null.
         */
        fun formTrend(recent: List<J>): Double? {
            val slice = recent.take(10)
            if (slice.isEmpty()) return null
            val weights = slice.mapIndexed { i, _ -> if (i < 3) 0.5 / 3 else if (i < 5) 0.3 / 2 else 0.2 / 5 }
            val total = weights.sum()
            return slice.zip(weights).sumOf { (r, w) -> points(r) * w / total }
        }

        /**
         * Assembles a full model for one match. `view` may carry match, recentAll and absences,
         * and `entry` names the teams and stands in for the match when `view` has none. `base.row`
         * holds fixture, standings, head-to-head, upcoming and source-check data, while
         * `statistics.history` is the preferred per-side match history. `count` caps recent
         * matches, and `venue` is treated as all, match, or a literal venue value.
         */
        fun build(
            view: J, entry: J, base: J, statistics: J, count: Int, venue: String,
        ): StrengthModel {
            val model = StrengthModel()
            val row = base.get("row")
            // Match fields fall back to `entry` when view.match is null; competition and season
            // then fall back again to row.fixture.
            val m = if (view.get("match").isNull) entry else view.get("match")
            val now = now()
            model.cutoff = now
            model.teams = sides.map { Names.team(entry, it) }
            val competition = id(if (m.get("competition_id").isNull) row.get("fixture").get("competition_id") else m.get("competition_id"))
            val season = id(if (m.get("competition_season").isNull) row.get("fixture").get("competition_season") else m.get("competition_season"))
            val round = row.get("fixture").get("round").str ?: ""
            // A league-stage or group round is treated as a points phase even when the competition
            // is flagged as having no standings.
            val leaguePhase = Regex("""league (stage|phase)|group|联赛阶段|小组""", RegexOption.IGNORE_CASE).containsMatchIn(round)
            // Knockout rounds skip standings entirely, so league metrics end up without a table.
            val knockout = !leaguePhase && (row.get("fixture").get("competition_has_standings") == J.B(false) || Regex("""final|round of|knockout|决赛|淘汰""", RegexOption.IGNORE_CASE).containsMatchIn(round))

            // Dates that fail to parse count as not before `now`, so undated rows are dropped
            // wherever this is used.
            fun before(s: String?): Boolean = (t(s) ?: Double.POSITIVE_INFINITY) < now

            // For each side, the first non-empty source among statistics.history, view.recentAll
            // and the row's team matches is used. It is filtered to dated past games with both
            // scores, sorted newest first, and deduplicated by fixture_id, or by the date string
            // when the id is empty. `seen.add` keeps only the first, newest occurrence.
            val source = sides.map { side ->
                var prior = statistics.get("history").get(side).array
                if (prior.isEmpty()) {
                    val fallback = view.get("recentAll").get(side).array
                    prior = if (fallback.isNotEmpty()) fallback else row.get("teams").get(side).get("matches").array
                }
                val seen = mutableSetOf<String>()
                prior.filter { r ->
                    before(r.get("date").str) && r.get("goals_for").num != null && r.get("goals_against").num != null
                }.sortedByDescending { t(it.get("date").str) }.filter { r ->
                    val rowKey = id(r.get("fixture_id"))
                    val k = if (rowKey.isEmpty()) (r.get("date").str ?: "") else rowKey
                    seen.add(k)
                }
            }

            // Keeps the last 365 days, then cuts at the first gap longer than 180 days between
            // consecutive matches, so only the newest unbroken stretch remains. Example: games 10,
            // 30 and 250 days ago have a 220-day gap after the second, leaving two rows.
            val contiguous = source.map { rows ->
                val inSeason = rows.filter { (t(it.get("date").str) ?: 0.0) >= now - 365.0 * 86400 }
                var cut: Int? = null
                for (i in inSeason.indices) {
                    if (i == 0) continue
                    // The !! holds because `source` kept only rows whose date parsed.
                    val older = t(inSeason[i - 1].get("date").str)!!
                    val newer = t(inSeason[i].get("date").str)!!
                    if (older - newer > 180 * 86400) { cut = i; break }
                }
                if (cut != null) inSeason.take(cut) else inSeason
            }
            // "match" keeps the home side's home games and the away side's away games; any value
            // other than "all" or "match" is compared with each row's venue for both sides.
            val scopedRows = contiguous.mapIndexed { i, rows -> rows.filter { r ->
                venue == "all" || r.get("venue").str == (if (venue == "match") sides[i] else venue)
            } }
            // Only FT rows count here, so AET and PEN results are left out of recent windows;
            // friendlies are detected by competition name.
            val recentFinal = scopedRows.map { rows -> rows.filter { r ->
                r.get("status").str == "FT" && !friendly.containsMatchIn(r.get("competition").str ?: "")
            }.take(count) }
            model.recent = recentFinal

            val mainCompetition = recentFinal.map { rows ->
                val counts = mutableMapOf<String, Int>()
                rows.forEach { r ->
                    val k = id(if (r.get("competition_id").isNull) r.get("competition") else r.get("competition_id"))
                    if (k.isNotEmpty()) counts[k] = (counts[k] ?: 0) + 1
                }
                // A side's most frequent competition key counts only with a strict majority: 6 of
                // 10 qualifies, 5 of 10 does not. A side with no rows yields null.
                val (key, topCount) = counts.entries.maxByOrNull { it.value } ?: return@map null
                if (topCount > rows.size / 2.0) key else null
            }
            val historyCompetitions = recentFinal.map { it.map { r -> id(if (r.get("competition_id").isNull) r.get("competition") else r.get("competition_id")) }.toSet() }
            // Order decides the outcome. Either side with no recent rows gives unknown, and the
            // same majority competition gives shared. Two different majorities give different, as
            // does no overlap at all; anything else is mixed.
            val scope = when {
                historyCompetitions[0].isEmpty() || historyCompetitions[1].isEmpty() -> "unknown"
                mainCompetition[0] != null && mainCompetition[0] == mainCompetition[1] -> "shared"
                mainCompetition[0] != null && mainCompetition[1] != null -> "different"
                historyCompetitions[0].intersect(historyCompetitions[1]).isEmpty() -> "different"
                else -> "mixed"
            }
            model.restricted = scope == "different" || scope == "mixed"

            // Uses every sourced row of both sides, not the venue-scoped window, and accepts AET
            // and PEN as finished too.
            val snapshotSamples = source.flatten().filter { r -> (r.get("status").str ?: "") in setOf("FT", "AET", "PEN") }
                .mapNotNull { t(it.get("date").str) }
            val latestSample = snapshotSamples.maxOrNull()
            // Checks taken less than 110 minutes after the latest finished kick-off are treated as
            // stale; with no finished rows, any time up to now passes.
            val captureAfter = if (latestSample != null) latestSample + 110 * 60 else 0.0

            // 榜单检查时间（缺省取抓取时间）须在最近完赛之后、截至时间之前
            fun fresh(key: String): Boolean {
                // The per-key source check time wins over base.capturedAt. When neither parses,
                // 0.0 is used, which passes only when no finished row set captureAfter.
                val time = t(row.get("source_checks").get(key).str ?: base.get("capturedAt").str) ?: 0.0
                return time >= captureAfter && time <= now
            }

            // Each matching league entry may hold several tables, and each table becomes one list
            // of team rows.
            val leagueEntries = (if (knockout) emptyList() else row.get("standings").array)
                .filter { id(it.get("league").get("id")) == competition && id(it.get("league").get("season")) == season }
                .flatMap { it.get("league").get("standings").array.map { table -> table.array } }
            // A side's standings row is looked up by team id across all tables, and only when the
            // standings check is fresh; otherwise it is null.
            val teamRows = sides.map { side ->
                if (fresh("standings")) {
                    val tid = id(if (row.get("teams").get(side).get("id").isNull) m.get("${side}_team_id") else row.get("teams").get(side).get("id"))
                    leagueEntries.flatten().firstOrNull { id(it.get("team").get("id")) == tid }
                } else null
            }
            // The shared table is the first one containing both sides' rows. With either row
            // missing it stays empty, which also makes every league metric ineligible.
            val group = leagueEntries.firstOrNull { t -> teamRows.all { r -> r != null && r in t } } ?: emptyList()
            // Rows already carrying historical_home pass unchanged. Other rows are converted only
            // when the opponent is this match's away team (by id when present, else by name) and
            // venue is home or away. Their goals_for become the current home team's score, and
            // target_home_result is that team's win, draw or loss. Rows left unconverted lack
            // historical_home and are dropped by the filter below.
            val head = row.get("head_to_head").array.map { raw ->
                if (!raw.get("historical_home").isNull) raw
                else {
                    val samePair = if (raw.get("opponent_id").isNull) raw.get("opponent").str in listOf(m.get("away").str, m.get("away_en").str)
                                     else id(raw.get("opponent_id")) == id(if (m.get("away_id").isNull) m.get("away_team_id") else m.get("away_id"))
                    val relation = raw.get("venue").str
                    if (!samePair || relation != "home" && relation != "away") raw
                    else {
                        val targetWasHome = relation == "home"
                        val own = raw.get("goals_for").num
                        val other = raw.get("goals_against").num
                        val targetResult = if (own != null && other != null) J.S(if (own == other) "draw" else if (own > other) "win" else "loss") else J.Null
                        // When the current home team hosted that meeting, names and scores keep
                        // their order; otherwise they are swapped, so historical_home is always
                        // that meeting's host.
                        val out = raw.with("historical_home", m.get(if (targetWasHome) "home" else "away"))
                            .with("historical_away", m.get(if (targetWasHome) "away" else "home"))
                            .with("historical_home_score", if (targetWasHome) own?.let { J.N(it) } ?: J.Null else other?.let { J.N(it) } ?: J.Null)
                            .with("historical_away_score", if (targetWasHome) other?.let { J.N(it) } ?: J.Null else own?.let { J.N(it) } ?: J.Null)
                            .with("target_home_result", targetResult)
                        out
                    }
                }
            }.filter { h ->
                before(h.get("date").str) &&
                !friendly.containsMatchIn(h.get("competition").str ?: "") && !h.get("historical_home").isNull
            }.sortedByDescending { t(it.get("date").str) }
                .take(10)
            model.meetings = head
            // Readable label of the venue filter, used in recent-metric descriptions.
            val window = when (venue) { "all" -> "全部场地"; "match" -> "本场主客：主队主场 / 客队客场"; "home" -> "各自主场"; else -> "各自客场" }

            // 每个维度的代表指标分组：每组取第一个已计分的指标
            val groups = mapOf(
                "league" to listOf("联赛抢分效率" to listOf("每场积分")),
                "form" to listOf("近期走势" to listOf("近期走势积分")),
                "attack" to listOf("进攻结果" to listOf("场均进球"), "机会过程" to listOf("场均预期进球", "场均射正", "场均关键传球")),
                "defence" to listOf("防守结果" to listOf("场均失球"), "限制机会" to listOf("场均被创造xG", "场均被射正")),
                "history" to listOf("近期交锋赛果" to listOf("交锋场均积分")),
                "squad" to listOf("常用首发可用性" to listOf("常用首发未列伤停率")),
                "schedule" to listOf("当前间隔" to listOf("距上一场"), "过去密度" to listOf("前14天比赛"), "后续密度" to listOf("未来7天比赛")),
            )
            // Filled by `add` in call order. `groups` lists, per dimension, each basis label with
            // its candidate measures, and the first candidate that passed the scored check becomes
            // that group's single counted measure.
            val dims = mutableListOf<Dimension>()

            // A measure is scorable only when it is eligible, both values are present, and both
            // coverage counts reach `minimum`.
            fun metric(label: String, unit: String, values: List<Double?>, coverage: List<Int>, description: String, lower: Boolean, eligible: Boolean, minimum: Int) =
                Measure(label, unit, values, null, coverage, description, lower, eligible, eligible && values.all { it != null } && coverage.all { it >= minimum })

            // Averages a per-row statistic over each side's recent window. Coverage is the number
            // of rows with a value, and scoring needs at least 5 per side.
            fun recentMetric(label: String, unit: String, stats: (J) -> Double?, lower: Boolean, eligible: Boolean): Measure {
                val values = recentFinal.map { r -> avg(r.map { stats(it) }) }
                return metric(label, unit, values, recentFinal.map { r -> r.count { stats(it) != null } }, "近${count}场内已保存常规时间完赛 · $window", lower, eligible, 5)
            }

            fun stat(key: String, against: Boolean): (J) -> Double? = { it.get("metrics").get(key).get(if (against) "against" else "for").num }

            // Values come from each side's standings row, and coverage is 1 or 0; scoring also
            // needs a shared table.
            fun leagueMetric(label: String, unit: String, compute: (J) -> Double?, lower: Boolean, eligible: Boolean): Measure {
                val values = teamRows.map { if (it == null) null else compute(it) }
                return metric(label, unit, values, teamRows.map { if (it == null) 0 else 1 }, "本赛季联赛 · 保存时点", lower, eligible && group.isNotEmpty(), 1)
            }

            // Display-only: these measures are never eligible, so they are shown but not scored.
            fun formMetric(description: String, label: String, unit: String, compute: (J) -> Double?): Measure {
                val values = recentFinal.map { r -> avg(r.map { compute(it) }) }
                return metric(label, unit, values, recentFinal.map { it.size }, description, false, false, 5)
            }

            // A missing played count reads as 0, which the per-game lambdas turn into null instead
            // of dividing by it.
            fun played(r: J): Double = r.get("all").get("played").num ?: 0.0

            fun add(
                id: String, title: String, subtitle: String, explanation: String,
                measures: List<Measure>, notes: List<String> = emptyList(),
            ) {
                // Copies the measures so scored, section and reason can change without touching
                // the passed-in measures.
                var items = measures.map { it.copy() }
                val dimensionNotes = notes.toMutableList()
                val extras = additional[id]
                if (extras != null) {
                    // Existing attack and defence measures get one shared section before the
                    // extras are appended.
                    for (item in items) item.section = if (id == "attack") "结果与机会" else "结果与限制"
                    // Extras with no value on either side are dropped.
                    items = items + extras.map { extra ->
                        recentMetric(extra.label, extra.unit, stat(extra.key, extra.against), false, extra.key == "Key Passes")
                            .also { it.section = extra.section }
                    }.filter { it.values.any { value -> value != null } }
                }

                val options = groups[id].orEmpty()
                val scored = items.filter { it.scored }.map { it.label }.toSet()
                // One Basis per group; its metric is null when no candidate in the group scored.
                val basis = options.map { (label, metrics) -> Basis(label, metrics.firstOrNull { it in scored }) }
                for (item in items) {
                    val primary = basis.firstOrNull { it.metric == item.label }
                    val duplicate = options.firstOrNull { item.label in it.second }
                    // Only the chosen representative of each group stays scored; other measures
                    // that passed the check are demoted here.
                    item.scored = primary != null
                    // Reasons are chosen in this order: representative, ineligible, not scorable,
                    // same group as another representative, otherwise supplementary.
                    item.reason = when {
                        primary != null -> "${primary.label}采用此项；各类代表指标等权，不再叠加同类统计。"
                        !item.eligible -> "背景对照，不重复计分。"
                        item.label !in scored -> "双方比赛记录不足或字段缺失，不计分。"
                        duplicate != null -> "同类已采用${basis.firstOrNull { it.label == duplicate.first }?.metric ?: ""}，此项保留查阅，不重复加分。"
                        else -> "补充观察，不计入本维雷达。"
                    }
                }
                val edges = items.filter { it.scored }.map { pair(it) }
                // Each group's representative is weighted equally; with no representative, both
                // scores are null.
                var scores: List<Double?> = listOf(avg(edges.map { it[0] }), avg(edges.map { it[1] }))
                // Applied after scoring, so the measures keep their values but lose their scores.
                if (model.restricted && id in setOf("form", "attack", "defence")) {
                    for (item in items) {
                        item.scored = false
                        item.reason = "双方比赛所属赛事不同；原值保留，不直接折算跨联赛实力。"
                    }
                    scores = listOf(null, null)
                    dimensionNotes.add(0, "双方近期比赛不在同一赛事，暂不能校正对手强度；保留原值，不用联赛名气或固定级别系数造分。")
                }
                // Missing standings rows are read as 99 games played, so the early-season note
                // needs a real row with fewer than 5 games.
                if (id == "league" && teamRows.any { (it?.get("all")?.get("played")?.num ?: 99.0) < 5.0 }) dimensionNotes.add(0, "当前仅为赛事早期积分表现，不能等同完整赛季实力；按真实已赛场次对照。")
                val subtitleFinal: String
                val explanationFinal: String
                // Without a second representative, the dimension is described as result-only.
                if (id in setOf("attack", "defence") && (basis.size < 2 || basis[1].metric == null)) {
                    val attack = id == "attack"
                    subtitleFinal = if (attack) "赛果基础 · 进球数量与分布" else "赛果基础 · 失球数量与分布"
                    explanationFinal = if (attack) "用场均进球比较产出，再看有进球与多球场次占比，区分持续得分和少数大胜。" else "用场均失球比较结果，再看零封与多球失球占比，区分持续防守和少数大败。"
                    dimensionNotes.add(0, "双方尚无各5场的共同过程指标；已有零散原值可查，过程不计入雷达。")
                } else {
                    subtitleFinal = subtitle
                    explanationFinal = explanation
                }
                // Top-level dimensions have no parentId; `refine` sets it on sub-axes.
                dims.add(Dimension(id, null, title, subtitleFinal, explanationFinal, items, dimensionNotes, scores, basis))
            }

            // ---- 赛事格局 ----
            val leader = group.firstOrNull()
            val relegation = group.filter { (it.get("description").str ?: "").contains("relegation", ignoreCase = true) }
            // Rank bands use a quarter of the table, rounded up. In a 20-team table, ranks 1–5 are
            // upper, 16–20 lower and 6–15 middle. With no shared table, the band text is left out.
            val placements = teamRows.mapIndexed { i, r ->
                if (r == null) model.teams[i] + "：本场未保存对应联赛排名"
                else {
                    val rank = r.get("rank").int ?: 0
                    val size = group.size
                    val zone = ceil(size / 4.0).toInt()
                    val playedText = r.get("all").get("played").int?.toString() ?: "—"
                    val teamPoints = r.get("points").int ?: 0
                    val zoneText = if (size > 0) " · " + (if (rank <= zone) "积分榜上游" else if (rank > size - zone) "积分榜下游" else "积分榜中游") else ""
                    "${model.teams[i]}：第${rank}名，${playedText}场${teamPoints}分$zoneText"
                }
            }
            // Only points per game is eligible; the rest are shown for context. 距榜首 takes the
            // first row of the shared table as the leader. 高于降级区最高分 subtracts the highest points
            // among rows whose description mentions relegation; for example, 40 against 25 gives
            // 15.
            add("league", if (leaguePhase) "阶段积分" else "联赛格局", "积分 · 排名 · 所处位置",
                if (leaguePhase) "对照本阶段实际积分与已赛场次，结合来源标示的晋级位置，不按国内联赛争冠或保级解释。" else "看整个赛季的位置与积分效率，同时核对少赛场次。结合竞争梯队、与对手分差理解本场抢分任务。",
                listOf(
                    leagueMetric("每场积分", "分", { r -> if (played(r) > 0.0) (r.get("points").num ?: 0.0) / played(r) else null }, false, true),
                    leagueMetric("排名", "名", { it.get("rank").num }, true, false),
                    leagueMetric("联赛积分", "分", { it.get("points").num }, false, false),
                    leagueMetric("已赛", "场", { it.get("all").get("played").num }, false, false),
                    leagueMetric("距榜首", "分", { r -> if (leader != null) (leader.get("points").num ?: 0.0) - (r.get("points").num ?: 0.0) else null }, true, false),
                    leagueMetric("高于降级区最高分", "分", { r -> if (relegation.isEmpty()) null else (r.get("points").num ?: 0.0) - relegation.maxOf { it.get("points").num ?: 0.0 } }, false, false),
                    leagueMetric("赛季场均进球", "球", { r -> if (played(r) > 0.0) (r.get("all").get("goals").get("for").num ?: 0.0) / played(r) else null }, false, false),
                    leagueMetric("赛季场均失球", "球", { r -> if (played(r) > 0.0) (r.get("all").get("goals").get("against").num ?: 0.0) / played(r) else null }, true, false),
                ),
                placements + "竞争梯队由保存的排名与分差推断；同场次差异和赛季阶段一起看，不等同于球队已公布的目标。")

            // ---- 近期表现 ----
            add("form", "近期表现", "最新完赛 · 短期变化",
                "最近比赛影响更大：最近3场50%、第4—5场30%、第6—10场20%。每场只计算一次，含已核实完赛的本场，所有维度按同一截至时间。",
                listOf(
                    metric("近期走势积分", "分", recentFinal.map { formTrend(it) }, recentFinal.map { it.size }, "按场次顺序分段加权：最近3场50%、第4—5场30%、第6—10场20%；不足10场时，各已保存场次按原权重重新归一，至少各5场", false, true, 5),
                    formMetric("最新已保存正式完赛 · 当前场地范围", "场均积分", "分", ::points),
                    formMetric("最新已保存正式完赛 · 当前场地范围", "不败率", "%") { r ->
                        val gf = r.get("goals_for").num ?: 0.0
                        val ga = r.get("goals_against").num ?: 0.0
                        if (gf >= ga) 100.0 else 0.0 },
                    formMetric("最新已保存正式完赛 · 当前场地范围", "胜率", "%") { r ->
                        val gf = r.get("goals_for").num ?: 0.0
                        val ga = r.get("goals_against").num ?: 0.0
                        if (gf > ga) 100.0 else 0.0 },
                    metric("最近3场场均积分", "分", recentFinal.map { r -> avg(r.take(3).map(::points)) }, recentFinal.map { it.take(3).size }, "当前场地范围内最近最多3场；展示短期原值；雷达按近期走势积分统一计分", false, false, 1),
                    metric("此前5场场均积分", "分", recentFinal.map { r -> avg(r.drop(5).take(5).map(::points)) }, recentFinal.map { it.drop(5).take(5).size }, "当前筛选中的第6–10场，按实际覆盖展示", false, false, 1),
                    metric("最近5场场均积分", "分", recentFinal.map { r -> avg(r.take(5).map(::points)) }, recentFinal.map { it.take(5).size }, "当前筛选中的最近最多5场", false, false, 1),
                ))

            // ---- 进攻 ----
            val goalsFor: (J) -> Double? = { it.get("goals_for").num }
            val goalsAgainst: (J) -> Double? = { it.get("goals_against").num }
            // Six of the eight listed measures are eligible. Within the groups, goals represent
            // the result, and the first scored of xG, shots on target and key passes represents
            // chances.
            add("attack", "进攻能力", "产出 · 机会 · 组织推进",
                "进球看结果，xG看机会质量，射门、射正与关键传球看机会数量和终结过程；下方组织推进与角球补充解释，不重复加分。",
                listOf(
                    recentMetric("场均进球", "球", goalsFor, false, true),
                    recentMetric("进球场次率", "%", { r -> goalsFor(r)?.let { if (it > 0.0) 100.0 else 0.0 } }, false, false),
                    recentMetric("进两球及以上占比", "%", { r -> goalsFor(r)?.let { if (it >= 2.0) 100.0 else 0.0 } }, false, false),
                    recentMetric("场均预期进球", "xG", stat("expected_goals", false), false, true),
                    recentMetric("场均射正", "次", stat("Shots on Goal", false), false, true),
                    recentMetric("场均禁区射门", "次", stat("Shots insidebox", false), false, true),
                    recentMetric("场均射门", "次", stat("Total Shots", false), false, true),
                    recentMetric("场均角球", "次", stat("Corner Kicks", false), false, true),
                ))
            // ---- 防守 ----
            add("defence", "防守能力", "限制机会 · 承压 · 动作与纪律",
                "失球与对手机会越少，结果越好；抢断、拦截、对抗和扑救用于解释过程，次数多可能源于承压高，不直接代表防守更强。",
                listOf(
                    recentMetric("场均失球", "球", goalsAgainst, true, true),
                    recentMetric("场均被创造xG", "xG", stat("expected_goals", true), true, true),
                    recentMetric("场均被射正", "次", stat("Shots on Goal", true), true, true),
                    recentMetric("场均被禁区射门", "次", stat("Shots insidebox", true), true, true),
                    recentMetric("零封率", "%", { r -> goalsAgainst(r)?.let { if (it == 0.0) 100.0 else 0.0 } }, false, true),
                    recentMetric("失两球及以上占比", "%", { r -> goalsAgainst(r)?.let { if (it >= 2.0) 100.0 else 0.0 } }, true, false),
                ))

            // ---- 交锋：近 24 个月 ----
            model.recentMeetings = model.meetings.filter { (t(it.get("date").str) ?: 0.0) >= now - 730.0 * 86400 }
            // Results are taken from the current home team's view: win 3, draw 1, loss 0. Unknown
            // results map to null and are left out of averages and coverage.
            val scores = model.recentMeetings.map { mapOf("win" to 3.0, "draw" to 1.0, "loss" to 0.0)[it.get("target_home_result").str ?: ""] }
            val scoredFixtures = scores.count { it != null }
            val meetingCount = model.recentMeetings.size
            // The away average mirrors the home one: home results 3, 1, 0, 3 give 1.75 for home
            // and 1.0 for away. Scoring needs at least 3 meetings with a result. The win counts
            // are home wins and home losses, or null when there were no meetings.
            add("history", "交锋积累", "双方交手 · 历史背景",
                "用真实交锋说明历史走势；这不是心理状态测量，也不把球队名气当作实力分。",
                listOf(
                    metric("交锋场均积分", "分", listOf(avg(scores), avg(scores.map { s -> s?.let { if (it == 3.0) 0.0 else if (it == 0.0) 3.0 else 1.0 } })), listOf(scoredFixtures, scoredFixtures), "近24个月内最多10次正式交锋", false, true, 3),
                    metric("交锋胜场", "场", listOf(scores.count { it == 3.0 }.toDouble(), scores.count { it == 0.0 }.toDouble()).map { if (meetingCount == 0) null else it }, listOf(meetingCount, meetingCount), "近24个月内最多10次正式交锋；更早记录仅作背景", false, false, 1),
                ),
                listOf("交锋跨赛季，教练和人员可能已改变；球队名气、心理优势目前没有可验证的独立量表，不计分。"))

            // ---- 阵容与伤缺 ----
            val absences = sides.map { view.get("absences").get(it).array }
            // A missing absences object makes both counts null rather than zero. Neither squad
            // measure is eligible, so this dimension gets null scores and stays off the radar.
            val hasAbsences = !view.get("absences").isNull
            add("squad", "阵容与伤缺", "首发角色 · 位置贡献 · 缺席与人选",
                "按同一位置对照实际出场与贡献；缺席人数不等于影响大小，近期零出场也不等于球员不重要。",
                listOf(
                    metric("确认缺席球员", "人", absences.map { list -> if (hasAbsences) list.count { !it.get("doubtful").truthy }.toDouble() else null }, listOf(1, 1), "本场伤停名单 · 同一球员只计一次", false, false, 1),
                    metric("出战存疑球员", "人", absences.map { list -> if (hasAbsences) list.count { it.get("doubtful").truthy }.toDouble() else null }, listOf(1, 1), "存疑不计作确认缺席", false, false, 1),
                ),
                listOf("本维衡量近期常用首发的可用性，不代表球员能力或预计首发。长期缺阵者可能不在近期常用首发内，仍保留在下方伤停明细。"))

            // ---- 赛程与压力：距上一场 · 前14天比赛 · 距下一场 · 未来7天比赛 ----
            val restDays = source.map { rows -> rows.firstOrNull()?.let { t(it.get("date").str) }?.let { (now - it) / 86400 } }
            // Rest days come from the newest sourced row, regardless of the venue filter; a side
            // with no rows has null rest and zero coverage.
            val restCoverage = source.map { if (it.isNotEmpty()) 1 else 0 }
            // 近期至少 5 场且上一场在 14 天内，才用于负荷比较
            val loadComparable = contiguous.indices.map { i -> contiguous[i].size >= 5 && (restDays[i] ?: 99.0) <= 14 }
            // Upcoming games are used only when that side's future check is fresh. They are kept
            // when strictly after now and within 14 days, earliest first.
            val schedule = sides.map { side ->
                (if (fresh("${side}_future")) row.get("upcoming").get(side).array else emptyList())
                    .filter { x -> val time = t(x.get("date").str) ?: 0.0; time > now && time <= now + 14 * 86400 }
                    .sortedBy { t(it.get("date").str) }
            }
            // Reads as (fresh and a check exists) or any upcoming game found; otherwise the 7-day
            // count is null rather than zero.
            val scheduleFresh = sides.indices.map { i -> fresh("${sides[i]}_future") && !row.get("source_checks").get("${sides[i]}_future").isNull || schedule[i].isNotEmpty() }
            // Rest-day scoring is trusted only when both sides pass loadComparable.
            val restComparisonTrusted = loadComparable.all { it }
            // Rest days score on values capped at 7, so 3 against 10 days compares 3 with 7 and
            // gives [30, 70]. The 14-day count is null for a side failing loadComparable, and 距下一场
            // is in no group, so it never becomes a representative.
            add("schedule", "赛程与压力", "休息 · 密度 · 多线作战",
                "把恢复窗口、赛事任务、历史首发调整和人员可用性一起看，区分轮换需求与已发生的用人变化。",
                listOf(
                    metric("距上一场", "天", restDays, restCoverage, "距已保存上次开球；计分仅用双方近期至少5场且上场在14天内的记录，恢复比较最多按7天，不解释为精确疲劳", false, restComparisonTrusted, 1).also { it.scoreValues = restDays.map { r -> r?.coerceAtMost(7.0) } },
                    metric("前14天比赛", "场", contiguous.map { r -> r.count { (t(it.get("date").str) ?: 0.0) >= now - 14 * 86400 } }.mapIndexed { i, v -> if (loadComparable[i]) v.toDouble() else null }, contiguous.map { it.size }, "已保存历史 · 前14天；长期无记录不解释为零负荷", true, true, 1),
                    metric("距下一场", "天", schedule.map { rows -> rows.firstOrNull()?.let { t(it.get("date").str) }?.let { (it - now) / 86400 } }, schedule.map { if (it.isNotEmpty()) 1 else 0 }, "后续14天安排", false, true, 1),
                    metric("未来7天比赛", "场", schedule.mapIndexed { i, r -> if (scheduleFresh[i]) r.count { (t(it.get("date").str) ?: 0.0) <= now + 7 * 86400 }.toDouble() else null }, listOf(1, 1), "已保存赛程 · 不含本场", true, true, 1),
                ))

            model.dimensions = dims
            // A league phase needs 3 games per side before the league dimension can join the
            // radar; a full league needs 5.
            val minimumLeagueGames = if (leaguePhase) 3.0 else 5.0
            // A dimension joins the radar only with both scores present. Schedule also needs a
            // trusted rest comparison and at least two representatives.
            val radarDimensions = dims.filter { d ->
                d.scores.all { it != null } && !(d.id == "league" && teamRows.any { (it?.get("all")?.get("played")?.num ?: 0.0) < minimumLeagueGames }) && (d.id != "schedule" || restComparisonTrusted && d.basis.count { it.metric != null } >= 2)
            }
            // Coverage for the attack and defence split is measured against each side's recent
            // window size.
            model.radar = refine(radarDimensions, recentFinal.map { it.size })
            // When restricted, the unscored form, attack and defence dimensions are appended after
            // the radar so their raw values stay visible.
            model.display = when {
                !model.hasRadar -> dims.filter { d -> d.metrics.any { m -> m.values.any { it != null } } }
                else -> model.radar + dims.filter { d ->
                    model.restricted && d.id in setOf("form", "attack", "defence") &&
                        d.metrics.any { m -> m.values.any { it != null } }
                }
            }
            return model
        }

        // 覆盖充分时，把进攻、防守、赛程维度拆成“结果”与“过程”两个子轴
        fun refine(dims: List<Dimension>, counts: List<Int>): List<Dimension> {
            // Measures listed per id go to the result axis; every other measure of that dimension
            // goes to the process axis.
            val primary = mapOf("attack" to listOf("场均进球", "进球场次率", "进两球及以上占比"), "defence" to listOf("场均失球", "零封率", "失两球及以上占比"), "schedule" to listOf("距上一场", "距下一场"))
            val result = mutableListOf<Dimension>()
            for (dim in dims) {
                // Attack and defence split only when every representative covers at least max(5,
                // ceil(0.8 × window)) rows per side: a 10-row window needs 8, a 6-row window needs
                // 5. Schedule splits whenever all its groups have a representative.
                val processSplit = when (dim.id) {
                    "attack", "defence" -> dim.basis.size > 1 && dim.basis.all { b ->
                        val metric = b.metric
                        metric != null && dim.metrics.firstOrNull { m -> m.label == metric }?.coverage?.let { value -> value.withIndex().all { (i, c) -> c >= maxOf(5, ceil(counts[i] * 0.8).toInt()) } } == true
                    }
                    "schedule" -> dim.basis.all { it.metric != null }
                    else -> false
                }
                // Other dimensions pass through unchanged.
                if (!processSplit) { result.add(dim); continue }
                val labels = when (dim.id) {
                    "attack" -> listOf("进攻产出", "机会创造")
                    "defence" -> listOf("失球控制", "机会限制")
                    else -> listOf("恢复间隔", "赛程负荷")
                }
                val descriptions = when (dim.id) {
                    "attack" -> listOf("比较真实进球的数量与分布。", "比较双方共同覆盖的机会过程，其他组织数据辅助理解。")
                    "defence" -> listOf("比较失球数量与零封表现。", "比较对手创造的机会；防守动作次数不直接加分。")
                    else -> listOf("比较实际恢复间隔，并列出下一场时间。", "比较近期与后续比赛密度，不把轮换需求当作已确认轮换。")
                }
                for (i in 0..1) {
                    // The first basis group drives the result axis, and the remaining groups drive
                    // the process axis.
                    val basis = if (i == 0) dim.basis.take(1) else dim.basis.drop(1)
                    val chosen = basis.mapNotNull { it.metric }.toSet()
                    // Copies are rescored so only this axis's representatives count. For schedule,
                    // the result axis lists 距上一场 and 距下一场 but scores only the former.
                    val group = dim.metrics.filter { (it.label in primary[dim.id].orEmpty()) == (i == 0) }.map { option ->
                        option.copy().apply { scored = option.label in chosen; if (scored) reason = "本轴使用此代表指标，其他相关数值不重复计分。" }
                    }
                    val edges = group.filter { it.scored }.map { pair(it) }
                    // Sub-axis ids end in -result or -process and keep the parent id, which `axes`
                    // uses to fold them back onto their category.
                    val split = dim.copy(id = dim.id + if (i == 0) "-result" else "-process", parentId = dim.id, title = labels[i], subtitle = "${dim.title} · ${labels[i]}", meaning = descriptions[i], metrics = group, scores = listOf(avg(edges.map { it[0] }), avg(edges.map { it[1] })), basis = basis)
                    result.add(split)
                }
            }
            return result
        }
    }
}
