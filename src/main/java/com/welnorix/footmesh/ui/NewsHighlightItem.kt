/*
 * Composable that renders the list item at `index` as a `HighlightRow`; the scope parameter is not
 * read.
 */
package com.welnorix.footmesh.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.welnorix.footmesh.core.J

@Composable
private fun NewsHighlightItem(it: LazyItemScope, index: Int, items: List<J>) {
    val j = items[index]
    HighlightRow(j)
}
