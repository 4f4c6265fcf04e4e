/*
 * Suspending Workspace extension that calls newTask without any folder argument.
 */
package com.brivafen.mobile

suspend fun Workspace.newDefaultTask() = newTask()
