/*
 * Holds a catalog index and a load phase as Compose-observable state, which only this object can
 * assign. load fills the index from SavedStore: a cached copy is shown first, then the fresh copy
 * replaces it. The read helpers take days and entries from the index's "catalogs" and "matches"
 * sections.
 */
package com.welnorix.footmesh.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The catalog index, loaded on demand. */
object AppModel {
    var index by mutableStateOf<J>(J.Null); private set
    var phase by mutableStateOf<Phase>(Phase.Loading); private set
    /** Passed to [SavedStore] on every load. */
    var pro: Boolean by mutableStateOf(false)

    sealed class Phase {
        object Loading : Phase()
        object Ready : Phase()
        data class Failed(val message: String) : Phase()
    }

    /**
     * Returns at once when already Ready unless forced, and the cache is read only when nothing is
     * showing. A failed fresh load sets Failed only if nothing is shown, so a failed forced
     * refresh keeps the old index and phase.
     */
    suspend fun load(force: Boolean = false) {
        if (phase == Phase.Ready && !force) return
        // Show the cached index first; the fresh index replaces it once loaded.
        if (phase != Phase.Ready) {
            val cached = withContext(Dispatchers.IO) {
                SavedStore.cachedIndex(pro, I18n.locale)
            }
            if (cached != null) {
                index = cached
                I18n.setNames(cached)
                phase = Phase.Ready
            } else {
                phase = Phase.Loading
            }
        }
        try {
            val data = withContext(Dispatchers.IO) {
                SavedStore.index(pro, I18n.locale)
            }
            index = data
            I18n.setNames(data)
            phase = Phase.Ready
        } catch (error: Exception) {
            if (phase != Phase.Ready) {
                // The localized fallback text is used only when the exception has no message.
                phase = Phase.Failed(error.message ?: L("已保存资料暂时无法读取，请重试。"))
            }
        }
    }

    /**
     * Falls back to "archiveDate", then to an empty string when neither is a string.
     */
    val currentDate: String get() = index.get("currentDate").str ?: index.get("archiveDate").str ?: ""

    /** Days that have entries, oldest first. */
    fun getDays(): List<String> = index.get("catalogs").obj
        .filterValues { it.get("entries").array.isNotEmpty() }
        .keys.sorted()

    /**
     * Each catalog entry is swapped for the full "matches" record with the same id, and is kept as
     * it is when there is no match. Entries whose kickoff can't be parsed sort last via
     * Long.MAX_VALUE. Among duplicate ids, associateBy keeps the last one.
     */
    fun entries(day: String): List<J> {
        val byId = index.get("matches").array.associateBy { it.get("id").str ?: "" }
        return index.get("catalogs").get(day).get("entries").array
            .map { byId[it.get("id").str ?: ""] ?: it }
            .sortedBy { Dates.parse(it.get("kickoff").str)?.epochSecond ?: Long.MAX_VALUE }
    }

    /**
     * Returns null unless ProductIndex.allMatches lists the id, then prefers the full "matches"
     * record over that slim one.
     */
    fun entry(id: String): J? {
        val slim = ProductIndex.allMatches(index).firstOrNull { it.get("id").str == id } ?: return null
        return index.get("matches").array.firstOrNull { it.get("id").str == id } ?: slim
    }
}
