/*
 * Suspending wrapper that delegates to the workspace's stopTask and returns its result.
 */
package com.brivafen.mobile

suspend fun stopTask(store: Workspace) = store.stopTask()
