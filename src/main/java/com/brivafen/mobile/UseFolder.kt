/*
 * Suspending wrapper that passes a folder string to the workspace's useFolder and returns its
 * result.
 */
package com.brivafen.mobile

suspend fun useFolder(store: Workspace, folder: String) = store.useFolder(folder)
