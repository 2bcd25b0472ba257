/*
 * Turns a per-item key lambda into a lookup by list index over the captured list.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J

private class NewsKeyAtAlt(private val key: (J) -> Any, private val items: List<J>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
