package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.JsonValue

// Per-index key lookup over the item list.
private class ScoreboardKeyAt(private val key: (JsonValue) -> Any?, private val items: List<JsonValue>) : (Int) -> Any? {
    /**
     * The index must be within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
