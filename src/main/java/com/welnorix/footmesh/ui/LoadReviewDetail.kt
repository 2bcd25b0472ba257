package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.SavedStore

// Loads the saved review detail for the given url and revision.
internal fun loadReviewDetail(url: String, rev: String): J? = SavedStore.load(
    J.O(
        mapOf(
            "url" to J.S(url),
            "revision" to J.S(rev),
        )
    )
)
