/*
 * An AppModel extension that loads the home model by calling load(true).
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.AppModel

internal suspend fun AppModel.loadHomeModel() {
    load(true)
}
