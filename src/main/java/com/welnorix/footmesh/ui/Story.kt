package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J

private data class Story(
    val a: J,
    val side: String,
    val stage: String,
    val title: String,
    val body: String
)
