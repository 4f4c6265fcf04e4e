/*
 * Refreshes the workspace, then starts its stream, awaiting each in order.
 */
package com.brivafen.mobile

suspend fun Workspace.useDebugConnection() {
    refresh()
    startStream()
}
