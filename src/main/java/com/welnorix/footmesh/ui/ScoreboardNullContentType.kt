/*
 * Content-type function that ignores its item and always returns null.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J

private val ScoreboardNullContentType: (J) -> Any? = { null }
