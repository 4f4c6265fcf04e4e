/*
 * Opens the parent of the workspace's selected item; selected must be non-null, or the !! throws
 * NullPointerException.
 */
package com.brivafen.mobile

suspend fun openSelectedAgent(store: Workspace) = store.openAgent(store.selected!!.parent)
