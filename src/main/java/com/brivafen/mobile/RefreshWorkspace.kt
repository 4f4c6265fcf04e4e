/*
 * Suspending wrapper that delegates to the workspace's refresh and returns its result.
 */
package com.brivafen.mobile

suspend fun refreshWorkspace(store: Workspace) = store.refresh()
