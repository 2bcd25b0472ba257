package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.JsonValue

/**
 * Gives every item the same null content type, regardless of its value.
 */
private val ScoreboardNullContentType: (JsonValue) -> Any? = { null }
