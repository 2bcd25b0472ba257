package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.SavedStore

// Loads the saved entry for the card's "resource"; null if loading fails.
internal fun loadReviewResource(j: J): J? =
    runCatching { SavedStore.load(j["resource"]) }.getOrNull()
