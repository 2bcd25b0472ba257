/*
 * Renders one lazy-list entry by index: ScoreRow for items[index], then a full-width divider Box.
 * The scope argument is unused, and an index outside items throws before anything is drawn.
 */
package com.welnorix.footmesh.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welnorix.footmesh.core.J

// Row followed by a 1dp hairline divider in the same lazy-list item.
private class ScoreboardDividedRow(private val items: List<J>) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        ScoreRow(items[index])
        // Emitted after the row inside the same item, so the divider is added and removed together
        // with that entry.
        Box(Modifier.fillMaxWidth().height(1.dp).background(C.hairline))
    }

}
