/*
 * MatchData holds the Compose-observable state of one match. load reads the saved documents on the
 * IO dispatcher. It sets phase from the view load, fills the optional documents, and builds
 * statistics from the view's recent matches when no statistics resource is listed. syncLive runs
 * as a separate loop that only replaces live, so it can run alongside load. Because view is
 * assigned before the statistics step, the fallback can use it.
 */
package com.welnorix.footmesh.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welnorix.footmesh.core.Dates
import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.L
import com.welnorix.footmesh.core.Net
import com.welnorix.footmesh.core.SavedStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Loads one match's saved documents and polls its live state. Optional documents that fail to load become null. */
class MatchData {
    sealed class Phase { object Loading : Phase(); object Ready : Phase(); data class Failed(val message: String) : Phase() }

    /**
     * Starts as Loading. It becomes Ready unless loading the view throws, in which case it becomes
     * Failed with the exception message or a fixed localized text.
     */
    var phase by mutableStateOf<Phase>(Phase.Loading)
    var view by mutableStateOf<J>(J.Null)
    var current by mutableStateOf<J>(J.Null)
    var base by mutableStateOf<J>(J.Null)
    var statistics by mutableStateOf<J>(J.Null)
    var extras by mutableStateOf<J>(J.Null)
    var live by mutableStateOf<J>(J.Null)
    var newsZh by mutableStateOf<J>(J.Null)
    var newsEn by mutableStateOf<J>(J.Null)

    suspend fun load(entry: J) {
        withContext(Dispatchers.IO) {
            val identity = entry.get("identity")
            val resources = entry.get("resources")
            try {
                // Only this call can throw into the catch, since optionalLoad swallows its errors.
                // A view entry without a url leaves view Null and still reaches Ready.
                view = if (resources.get("view").get("url").str != null)
                    SavedStore.load(resources.get("view"), identity) else J.Null
                current = optionalLoad(resources, identity, "marketCurrent")
                phase = Phase.Ready
            } catch (e: Exception) {
                phase = Phase.Failed(e.message ?: L("本场资料暂不能读取"))
            }
            // These loads run after phase is set and even after a failure, so the UI can show
            // Ready while base, statistics and the rest are still Null.
            base = optionalLoad(resources, identity, "base")
            // statisticsCurrent preferred over statistics when present
            statistics = optionalLoad(resources, identity,
                if (resources.get("statisticsCurrent").isNull) "statistics" else "statisticsCurrent")
            // The fallback applies only when neither statistics key is listed at all. If a listed
            // statistics document fails to load, statistics stays Null and nothing is built from
            // the view.
            if (statistics.isNull && resources.get("statistics").isNull && resources.get("statisticsCurrent").isNull && !view.isNull) {
                statistics = statisticsFromView(view, entry)
            }
            extras = optionalLoad(resources, identity, "extras")
            live = optionalLoad(resources, identity, "live")
            newsZh = optionalLoad(resources, identity, "news:zh-CN")
            newsEn = optionalLoad(resources, identity, "news:en")
        }
    }

    private fun optionalLoad(resources: J, identity: J, key: String): J {
        // A resource without a string url is skipped without any load attempt, and any exception
        // from the load also yields Null.
        if (resources.get(key).get("url").str == null) return J.Null
        return runCatching { SavedStore.load(resources.get(key), identity) }.getOrDefault(J.Null)
    }

    // Watched-match live polling: server-suggested interval (at least 15s); on mismatch or failure, 1m→2m→4m→5m backoff.
    suspend fun syncLive(entry: J) {
        // Polling never starts without an id, without an identity date, or when the id contains a
        // non-digit character.
        val fid = entry.get("id").str ?: return
        val ident = entry.get("identity")
        val date = ident.get("date").str ?: return
        if (!fid.all { it.isDigit() }) return
        var backoff = 0
        while (true) {
            // This is the retry wait used unless a good reply overrides it. Backoff 0, 1 and 2
            // give 60000, 120000 and 240000 ms. Backoff 3 or more gives 480000 ms, which is capped
            // to 300000. Clamping the shift to 3 keeps it from growing.
            var delayMs = minOf(300_000L, 60_000L shl minOf(backoff, 3))
            val reply = withContext(Dispatchers.IO) {
                runCatching { J.parse(Net.getText("/api/watched-live?fixture=$fid&date=$date")) }.getOrNull()
            }
            // A reply counts only if its publication matches and its parsed kickoff equals ours. A
            // null reply from a network or parse failure also raises backoff by one.
            backoff = if (reply != null && reply.get("identity").get("publication").str == ident.get("publication").str &&
                Dates.parse(reply.get("identity").get("kickoff").str) == Dates.parse(ident.get("kickoff").str)) {
                // A reply with a null live keeps the previous live value.
                if (!reply.get("live").isNull) live = reply.get("live")
                // A missing nextPollMs ends the loop. A suggested 5000 ms becomes 15000 ms, and
                // backoff resets to 0.
                delayMs = maxOf(15_000L, reply.get("nextPollMs").num?.toLong() ?: return)  // no next poll → stop
                0
            } else backoff + 1
            // Besides the return above, only cancellation of the calling coroutine ends this loop.
            delay(delayMs)
        }
    }

    /** Current market preferred; the view as fallback. 竞彩 bookmakers are left out. */
    val companies: List<J> get() =
        (if (current.isNull) view else current).get("companies").array
            .filter { !(it.get("bookmaker").str ?: "").contains("竞彩") }

    companion object {
        /**
         * Each pair maps a display name to a field prefix. rows reads that field and the same
         * field with the suffix _against.
         */
        private val METRICS = listOf(
            "Total Shots" to "shots", "Shots on Goal" to "shots_on_target", "Shots off Goal" to "shots_off_target",
            "Blocked Shots" to "blocked_shots", "Shots insidebox" to "inside_box", "Shots outsidebox" to "shots_outside_box",
            "Corner Kicks" to "corners", "Offsides" to "offsides", "Fouls" to "fouls", "Ball Possession" to "possession",
            "Goalkeeper Saves" to "saves", "Total passes" to "passes", "Passes accurate" to "passes_accurate",
            "Passes %" to "passes_pct")

        /**
         * Removes one leading team:, fixture: or player: prefix, so "team:42" becomes "42". A
         * non-string value gives Null.
         */
        private fun strip(j: J): J = j.str?.replace(Regex("^(team|fixture|player):"), "")?.let { J.S(it) } ?: J.Null
        /**
         * NaN, infinities and non-number values are rejected.
         */
        private fun isFiniteNumber(j: J): Boolean = j is J.N && j.v.isFinite()

        /** Finished recent matches of one side with at least one paired metric, newest first. */
        private fun rows(view: J, side: String): List<J> =
            view.get("recentAll").get(side).array.mapNotNull { r ->
                if (r.get("status").str !in setOf("FT", "AET", "PEN") || r.get("date").str == null) return@mapNotNull null
                // A metric is kept only when both its for and against values are finite numbers.
                val metrics = mutableMapOf<String, J>()
                for ((name, field) in METRICS) {
                    if (isFiniteNumber(r.get(field)) && isFiniteNumber(r.get("${field}_against")))
                        metrics[name] = J.O(mapOf("for" to r.get(field), "against" to r.get("${field}_against")))
                }
                // xg and xga are stored together under expected_goals, following the same
                // both-finite rule.
                if (isFiniteNumber(r.get("xg")) && isFiniteNumber(r.get("xga")))
                    metrics["expected_goals"] = J.O(mapOf("for" to r.get("xg"), "against" to r.get("xga")))
                // Rows where no metric pair qualified are dropped entirely.
                if (metrics.isEmpty()) return@mapNotNull null
                J.O(mapOf(
                    "date" to r.get("date"), "venue" to r.get("venue"), "opponent" to r.get("opponent"),
                    "opponent_id" to strip(r.get("opponent_id")), "competition" to r.get("competition_name"),
                    "competition_id" to r.get("competition"), "status" to r.get("status"),
                    "goals_for" to r.get("goals_for"), "goals_against" to r.get("goals_against"),
                    "fixture_id" to strip(r.get("fixture_id")), "metrics" to J.O(metrics),
                    "metric_source" to J.S("api-football:collected")))
            }.sortedByDescending { Dates.parse(it.get("date").str) }

        /** Builds a statistics document from the view's recent matches. */
        fun statisticsFromView(view: J, entry: J): J {
            // Both sides are read from recentAll of the view. Only FT, AET and PEN matches that
            // have a date are used.
            val home = rows(view, "home")
            val away = rows(view, "away")
            // When neither side yields a row, the result is Null, and load then leaves statistics
            // Null.
            if (home.isEmpty() && away.isEmpty()) return J.Null
            // A missing id becomes an empty match_id. kickoff falls back to the entry's own
            // kickoff. season_through is the first 10 characters of cutoff. same_venue counts home
            // rows played at home and away rows played away, while total counts all rows on each
            // side.
            return J.O(mapOf(
                "schema_version" to J.N(1.0),
                "match_id" to J.S(entry.get("id").str ?: ""),
                "kickoff" to entry.get("identity").get("kickoff").let { if (it.isNull) entry.get("kickoff") else it },
                "source" to J.S("API-Football (saved with this edition)"),
                "captured_at" to entry.get("cutoff"), "updating" to J.B(false), "loading" to J.B(false),
                "history" to J.O(mapOf("home" to J.A(home), "away" to J.A(away), "h2h" to J.A(emptyList()))),
                "season" to J.O(mapOf("home" to J.Null, "away" to J.Null)),
                "season_through" to J.S((entry.get("cutoff").str ?: "").take(10)),
                "errors" to J.O(emptyMap()),
                "history_scope" to J.O(mapOf(
                    "mode" to J.S("recent_all_venues"),
                    "same_venue" to J.O(mapOf(
                        "home" to J.N(home.count { it.get("venue").str == "home" }.toDouble()),
                        "away" to J.N(away.count { it.get("venue").str == "away" }.toDouble()))),
                    "total" to J.O(mapOf("home" to J.N(home.size.toDouble()), "away" to J.N(away.size.toDouble()))))),
            ))
        }
    }
}
