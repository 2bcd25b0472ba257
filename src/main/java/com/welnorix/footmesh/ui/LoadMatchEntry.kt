/*
 * A MatchData extension that loads a match by passing the entry to load.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J

internal suspend fun MatchData.loadMatchEntry(entry: J) {
    load(entry)
}
