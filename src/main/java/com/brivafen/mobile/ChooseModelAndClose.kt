/*
 * Selects the model by its id, then calls close after that returns.
 */
package com.brivafen.mobile

suspend fun chooseModelAndClose(store: Workspace, model: Model, close: () -> Unit) {
    store.chooseModel(model.id)
    close()
}
