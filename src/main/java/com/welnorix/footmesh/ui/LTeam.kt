/*
 * Holds one team's side, name, keyed J views, injury entries and a known flag.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J

internal data class LTeam(
    val side: String,
    val name: String,
    val views: Map<String, J>,
    val injuries: List<J>,
    val known: Boolean,
)
