/*
 * Suspending Workspace extension that forwards directly to its moreTasks call.
 */
package com.brivafen.mobile

suspend fun Workspace.loadMoreTasks() = moreTasks()
