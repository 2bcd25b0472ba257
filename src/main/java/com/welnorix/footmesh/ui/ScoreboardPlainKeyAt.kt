/*
 * Returns the key of items[index] using the supplied key function.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J

private class ScoreboardPlainKeyAt(private val key: (J) -> Any?, private val items: List<J>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
