package com.welnorix.footmesh.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnorix.footmesh.core.L

/**
 * Emits one list item with the date picker and a count. The dateFilter value "all" means no date
 * filter; any other value is one entry from dates.
 */
private fun LazyListScope.DateFilterItem(
    shown: List<ReviewMatchCard>,
    dateFilter: MutableState<String>,
    menuExpanded: MutableState<Boolean>,
    dates: List<String>,
) {
    item {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The Box anchors the dropdown to the chip, so the menu opens below it.
            Box {
                Chip(
                    text = if (dateFilter.value == "all") "全部日期" else dateFilter.value,
                    selected = false,
                    onClick = { menuExpanded.value = true },
                )
                DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                    DropdownMenuItem(
                        text = { Text(L("全部日期")) },
                        onClick = { dateFilter.value = "all"; menuExpanded.value = false },
                    )
                    // Choosing any entry also closes the menu.
                    dates.forEach { date ->
                        DropdownMenuItem(
                            text = { Text(date) },
                            onClick = { dateFilter.value = date; menuExpanded.value = false },
                        )
                    }
                }
            }
            // The weighted spacer pushes the count to the row's far end.
            Spacer(Modifier.weight(1f))
            Text(text = "${shown.size}${L("场")}", fontSize = 12.sp, color = C.muted)
        }
    }
}

/**
 * Index 0 means all, and 1..5 pick a star level. An index outside 0..5 leaves no chip selected.
 */
@Composable
private fun FilterRow(label: String, index: Int, onTap: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The fixed 20dp label width keeps the chips aligned across stacked rows.
        Text(
            text = label,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            color = C.muted,
            modifier = Modifier.width(20.dp),
        )
        Chip(text = L("全部"), selected = index == 0, onClick = { onTap(0) })
        for (i in 1..5) {
            Chip(text = "$i★", selected = index == i, onClick = { onTap(i) })
        }
    }
}
