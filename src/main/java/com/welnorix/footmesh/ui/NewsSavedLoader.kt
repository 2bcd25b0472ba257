/*
 * Suspend function object that loads the saved copy for `res` through `SavedStore`, returning null
 * if the load throws.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.J
import com.welnorix.footmesh.core.SavedStore
import kotlinx.coroutines.CoroutineScope

internal class NewsSavedLoader(private val res: J) : suspend (CoroutineScope) -> J? {
    override suspend fun invoke(scope: CoroutineScope): J? = runCatching { SavedStore.load(res) }.getOrNull()
}
