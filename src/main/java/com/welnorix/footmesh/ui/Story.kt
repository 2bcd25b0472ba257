/*
 * Holds one story's raw payload together with its side, stage, title and body text.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J

internal data class Story(
    val payload: J,
    val side: String,
    val stage: String,
    val title: String,
    val body: String
)
