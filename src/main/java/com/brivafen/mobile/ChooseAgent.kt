/*
 * Suspending wrapper that passes an agent name to the workspace's chooseAgent and returns its
 * result.
 */
package com.brivafen.mobile

suspend fun chooseAgent(store: Workspace, name: String) = store.chooseAgent(name)
