/*
 * Suspends until Account.logout finishes; being private, it is callable only within this file.
 */
package com.welnorix.footmesh.ui

import com.welnorix.footmesh.core.Account

private suspend fun logoutAccount() {
    Account.logout()
}
