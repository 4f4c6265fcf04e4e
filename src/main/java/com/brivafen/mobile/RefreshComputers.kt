/*
 * Suspending wrapper that delegates to the workspace's refreshComputers and returns its result.
 */
package com.brivafen.mobile

suspend fun refreshComputers(store: Workspace) = store.refreshComputers()
