/*
 * Sets up the shared core singletons once per process, in a fixed order, before any activity
 * starts. Every init call except Library.init receives the application context.
 */
package com.welnorix.footmesh

import android.app.Application
import com.welnorix.footmesh.core.Account
import com.welnorix.footmesh.core.I18n
import com.welnorix.footmesh.core.Library
import com.welnorix.footmesh.core.Prefs
import com.welnorix.footmesh.core.SavedStore

class FootMeshApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        SavedStore.init(this)
        I18n.init(this)
        Library.init()
        Account.init(this)
    }
}
