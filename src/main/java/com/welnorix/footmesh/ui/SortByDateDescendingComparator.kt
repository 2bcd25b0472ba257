/*
 * Gives the same descending order by t of "date" as LambdaSortByDateDescendingComparator.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J
import kotlin.comparisons.compareValues

internal class SortByDateDescendingComparator : Comparator<J> {
    override fun compare(o1: J, o2: J): Int {
        // Passing o2 before o1 reverses compareValues, and null results compare as 0.0.
        return compareValues(
            StrengthModel.t(o2.get("date").str) ?: 0.0,
            StrengthModel.t(o1.get("date").str) ?: 0.0
        )
    }
}
