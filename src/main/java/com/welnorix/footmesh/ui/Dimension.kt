/*
 * Mutable data class: every property is a var, scores defaults to two nulls and basis to empty.
 */
package com.welnorix.footmesh.ui

data class Dimension(
    var id: String, var parentId: String? = null,
    var title: String, var subtitle: String, var meaning: String,
    var metrics: List<Measure>, var notes: List<String>,
    var scores: List<Double?> = listOf(null, null),
    var basis: List<Basis> = emptyList(),
)
