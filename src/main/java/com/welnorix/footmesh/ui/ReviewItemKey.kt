package com.welnorix.footmesh.ui

// Maps a list index to the key of the group at that index.
private class ReviewItemKey(
    private val key: (ReviewLogic.Group) -> Any,
    private val groups: List<ReviewLogic.Group>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // index must lie within groups, otherwise this lookup throws.
        return key(groups[index])
    }
}
