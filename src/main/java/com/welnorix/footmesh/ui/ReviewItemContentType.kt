package com.welnorix.footmesh.ui

/**
 * Maps an index to its group's content type; index must be in range.
 */
private class ReviewItemContentType(
    private val contentType: (ReviewLogic.Group) -> Any?,
    private val _list: List<ReviewLogic.Group>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val g = _list[index]
        return contentType(g)
    }
}
