package com.welnorix.footmesh.ui

// Maps a list index to the key of the group at that index.
private class ReviewItemKey(
    private val key: (ReviewLogic.Group) -> Any,
    private val _list: List<ReviewLogic.Group>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // index must lie within _list, otherwise this lookup throws.
        val g = _list[index]
        return key(g)
    }
}
