/*
 * Suspend wrapper that asks the store to load its models.
 */
package com.brivafen.mobile

suspend fun reloadModels(store: Workspace) {
    store.loadModels()
}
