/*
 * Suspending wrapper that passes the given Computer to the workspace's connect and returns its
 * result.
 */
package com.brivafen.mobile

suspend fun connect(store: Workspace, host: Computer) = store.connect(host)
