package com.welnorix.footmesh.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/** A tiny string key-value store. */
object Prefs {
    /**
     * init must run before any access, or this lateinit throws.
     */
    private lateinit var preferences: SharedPreferences

    fun init(c: Context) {
        preferences = c.getSharedPreferences("footmesh", Context.MODE_PRIVATE)
    }

    operator fun get(k: String): String? = preferences.getString(k, null)

    fun put(k: String, v: String?) {
        val editor = preferences.edit()
        // Storing null deletes the key, so get returns null afterwards.
        if (v == null) editor.remove(k) else editor.putString(k, v)
        // apply writes to disk asynchronously, but later reads see the value at once.
        editor.apply()
    }

    /** JSON-array list storage; a value that cannot be parsed reads as empty. */
    fun list(k: String): List<String> =
        get(k)?.let { runCatching { J.parse(it).array.mapNotNull(J::str) }.getOrNull() }
            ?: emptyList()

    /**
     * Stored as a JSON array so that list can parse it back.
     */
    fun putList(k: String, v: List<String>) = put(k, JSONArray(v).toString())
}
