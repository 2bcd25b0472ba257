/*
 * Composable that renders the item at `index` as a `NewsRow` whose click writes that item into the
 * shared `open` state.
 */
package com.welnorix.footmesh.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welnorix.footmesh.core.J

@Composable
private fun NewsOpenItem(it: LazyItemScope, index: Int, items: List<J>, open: MutableState<J>) {
    val j = items[index]
    // The click lambda is remembered per item, so the same lambda is reused until `j` changes.
    NewsRow(j, remember(j) { { open.value = j } })
}
