/*
 * Renders one lazy-list item by taking the group at that index and drawing a ReviewCard with the
 * current play value.
 */
package com.welnorix.footmesh.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ReviewItemContent(
    private val groups: List<ReviewLogic.Group>,
    private val play: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reading play.value during composition makes this card recompose whenever that state
        // changes.
        ReviewCard(group = groups[index], play = play.value)
    }
}
