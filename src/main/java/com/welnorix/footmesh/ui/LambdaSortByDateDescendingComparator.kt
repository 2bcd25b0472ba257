/*
 * Orders J records by descending StrengthModel.t of their "date" string, passing b before a into
 * compareValues.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J
import kotlin.comparisons.compareValues

internal class LambdaSortByDateDescendingComparator : Comparator<J> {
    override fun compare(a: J, b: J): Int {
        // A null result from t counts as 0.0.
        return compareValues(
            StrengthModel.t(b.get("date").str) ?: 0.0,
            StrengthModel.t(a.get("date").str) ?: 0.0
        )
    }
}
