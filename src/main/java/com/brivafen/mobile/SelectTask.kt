/*
 * Suspending Workspace extension that forwards the given WorkTask to select.
 */
package com.brivafen.mobile

suspend fun Workspace.selectTask(task: WorkTask) = select(task)
