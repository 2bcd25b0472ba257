/*
 * Maps a list index to that item's content type; an index outside items throws.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J

private class ScoreboardContentTypeAt(private val contentType: (J) -> Any?, private val items: List<J>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
