/*
 * Suspending wrapper that delegates to the workspace's signOut and returns its result.
 */
package com.brivafen.mobile

suspend fun signOut(store: Workspace) = store.signOut()
