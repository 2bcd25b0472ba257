package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.JsonValue

private class ScoreboardContentTypeAt(private val contentType: (JsonValue) -> Any?, private val items: List<JsonValue>) :
    (Int) -> Any? {
    /**
     * Maps a list index to its item's content type; the index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
