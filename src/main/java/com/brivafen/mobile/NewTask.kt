/*
 * File-private suspending wrapper that delegates to the workspace's newTask, so only code in this
 * file can call it.
 */
package com.brivafen.mobile

private suspend fun newTask(store: Workspace) = store.newTask()
