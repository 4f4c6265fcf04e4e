/*
 * Makes the same refreshComputers call on the workspace as refreshComputers does, under a separate
 * function name.
 */
package com.brivafen.mobile

suspend fun refreshComputersFromComposer(store: Workspace) = store.refreshComputers()
