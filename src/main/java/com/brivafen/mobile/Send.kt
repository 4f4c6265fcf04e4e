/*
 * Suspending wrapper that delegates to the workspace's send and returns its result.
 */
package com.brivafen.mobile

suspend fun send(store: Workspace) = store.send()
