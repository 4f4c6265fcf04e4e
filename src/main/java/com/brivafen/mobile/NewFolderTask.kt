/*
 * Suspending Workspace extension that passes the given folder name to newTask.
 */
package com.brivafen.mobile

suspend fun Workspace.newFolderTask(folder: String) = newTask(folder)
