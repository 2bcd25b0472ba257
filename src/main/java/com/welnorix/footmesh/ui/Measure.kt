/*
 * Mutable data holder for one labelled metric: nullable values, an optional second value list,
 * integer coverage counts and flags.
 */
package com.welnorix.footmesh.ui

data class Measure(
    var label: String,
    var unit: String,
    var values: List<Double?>,
    var scoreValues: List<Double?>? = null,
    var coverage: List<Int>,
    var scope: String,
    var lower: Boolean = false,
    var eligible: Boolean = true,
    var scored: Boolean = false,
    var section: String? = null,
    var reason: String? = null
)
