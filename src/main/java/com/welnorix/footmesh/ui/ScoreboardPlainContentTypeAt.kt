/*
 * Same index-to-content-type mapping as ScoreboardContentTypeAt; an index outside items throws.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J

private class ScoreboardPlainContentTypeAt(private val contentType: (J) -> Any?, private val items: List<J>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
