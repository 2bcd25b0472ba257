/*
 * Renders entry index as just a ScoreRow and ignores the scope; unlike ScoreboardDividedRow, it
 * draws no divider after the row.
 */
package com.welnorix.footmesh.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.welnorix.footmesh.core.J

private class ScoreboardPlainRow(private val items: List<J>) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        ScoreRow(items[index])
    }

}
