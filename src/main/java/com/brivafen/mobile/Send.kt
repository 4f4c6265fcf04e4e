package com.brivafen.mobile

/**
 * Suspending wrapper over store.send(); its result is returned unchanged.
 */
private suspend fun send(store: Workspace) = store.send()
