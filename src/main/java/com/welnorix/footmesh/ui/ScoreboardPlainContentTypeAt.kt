package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.JsonValue

private class ScoreboardPlainContentTypeAt(private val contentType: (JsonValue) -> Any?, private val items: List<JsonValue>) :
    (Int) -> Any? {
    /**
     * Reads items at call time, so the index must stay within the list's bounds.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
