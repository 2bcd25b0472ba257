/*
 * Adapts a per-group content-type function to index-based lookup; out-of-range indexes throw.
 */
package com.welnorix.footmesh.ui

private class ReviewItemContentType(
    private val contentType: (ReviewLogic.Group) -> Any?,
    private val groups: List<ReviewLogic.Group>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(groups[index])
    }
}
