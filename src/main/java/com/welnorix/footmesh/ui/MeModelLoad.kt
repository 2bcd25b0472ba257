/*
 * Suspends on AppModel.load(true), the same call that loadMatchesModel makes.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.AppModel

internal suspend fun loadMeModel() {
    AppModel.load(true)
}
