package com.brivafen.mobile

/**
 * Suspends until store.refreshComputers() returns and passes its result through unchanged.
 */
private suspend fun refreshComputers(store: Workspace) = store.refreshComputers()
