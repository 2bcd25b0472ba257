package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.JsonValue

private class ScoreboardPlainKeyAt(private val key: (JsonValue) -> Any?, private val items: List<JsonValue>) :
    (Int) -> Any? {
    /**
     * Same lookup as ScoreboardKeyAt; an out-of-range index throws from the list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
