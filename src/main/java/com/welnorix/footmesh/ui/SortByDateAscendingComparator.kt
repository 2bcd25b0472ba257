/*
 * Orders J records by ascending StrengthModel.t of their "date" string.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J
import kotlin.comparisons.compareValues

internal class SortByDateAscendingComparator : Comparator<J> {
    override fun compare(a: J, b: J): Int {
        // A null result from t becomes 0.0, so those records tie with each other and with any date
        // that maps to 0.0.
        return compareValues(
            StrengthModel.t(a.get("date").str) ?: 0.0,
            StrengthModel.t(b.get("date").str) ?: 0.0
        )
    }
}
