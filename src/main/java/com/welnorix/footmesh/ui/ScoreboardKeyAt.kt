package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J

// Per-index key lookup over the item list.
private class ScoreboardKeyAt(private val key: (J) -> Any?, private val items: List<J>) : (Int) -> Any? {
    /**
     * The index must be within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
