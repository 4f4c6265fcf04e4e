/*
 * Requests hosts; only after that returns are login hidden and computers refreshed.
 */
package com.brivafen.mobile

suspend fun loadHostsAfterLogin(store: Workspace) {
    val account = store.account
    account.request("hosts")
    store.showLogin = false
    store.loginReturn = null
    store.refreshComputers()
}
