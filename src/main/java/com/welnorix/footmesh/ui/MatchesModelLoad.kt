/*
 * Suspends until AppModel.load finishes, called with its flag set to true.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.AppModel

internal suspend fun loadMatchesModel() {
    AppModel.load(true)
}
