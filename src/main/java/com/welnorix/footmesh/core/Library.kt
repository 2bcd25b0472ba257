/*
 * Keeps the favorite ids in a Compose state list that init loads from Prefs, so Prefs.init must
 * run first; toggle removes an id or inserts it at the front, then saves the whole list.
 */
package com.welnorix.footmesh.core

import androidx.compose.runtime.mutableStateListOf

/** "My Library", persisted to Prefs; favorites are stored newest-first. */
object Library {
    val favorites = mutableStateListOf<String>()

    fun init() {
        favorites.clear()
        favorites.addAll(Prefs.list("fm-favorites"))
    }

    fun isFavorite(id: String) = favorites.contains(id)

    fun toggle(id: String) {
        if (favorites.contains(id)) favorites.remove(id) else favorites.add(0, id)
        Prefs.putList("fm-favorites", favorites.toList())
    }

    var lastRead: String?
        get() = Prefs.get("fm-last-read")
        set(v) = Prefs.put("fm-last-read", v)
}
