package com.welnorix.footmesh.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welnorix.footmesh.core.AppModel
import com.welnorix.footmesh.core.L

/**
 * The three parts are joined with newlines and then percent-encoded, so the key is a single
 * encoded string with each newline turned into %0A.
 */
fun reviewKey(url: String, revision: String, play: String): String =
    Uri.encode("$url\n$revision\n$play")

@Composable
fun ReviewsScreen() {
    var dayFilter by remember { mutableStateOf("all") }
    var resultFilter by remember { mutableStateOf("all") }
    // Starts again at 6 whenever either filter changes
    var visibleCount by remember(dayFilter, resultFilter) { mutableStateOf(6) }
    // Not keyed on the filters, so the expanded state survives filter changes, unlike
    // visibleCount.
    var expanded by remember { mutableStateOf(false) }
    val reviews = AppModel.index["reviews"].array
    // Days missing reviewDay are skipped, duplicates collapse, and the sort compares strings, so
    // newest first only holds while the day strings sort like dates.
    val days = reviews.mapNotNull { item -> item["reviewDay"].str }.toSet().sortedDescending()
    val filteredGroups = ReviewLogic.groups(reviews, dayFilter, resultFilter)
    Column(Modifier.fillMaxSize()) {
        TopBar(L("复盘"))
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            reviewsScreenContent(
                reviews = reviews,
                days = days,
                filteredGroups = filteredGroups,
                dayFilter = dayFilter,
                resultFilter = resultFilter,
                visibleCount = visibleCount,
                expanded = expanded,
                onResultFilterChange = { resultFilter = it },
                onDayFilterChange = { dayFilter = it },
                onVisibleCountChange = { visibleCount = it },
                onExpandedChange = { expanded = it },
                scope = this,
            )
        }
    }
}
