package com.welnorix.footmesh.ui

// Returns null for every item.
private class ReviewItemDefaultKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item gets the same key.
     */
    override fun invoke(p1: Any?): Any? = null
}
