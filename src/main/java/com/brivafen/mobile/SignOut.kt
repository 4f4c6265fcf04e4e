package com.brivafen.mobile

/**
 * Suspends until store.signOut() finishes, so it must run inside a coroutine.
 */
private suspend fun signOut(store: Workspace) = store.signOut()
