/*
 * No-argument callback that hands chooseModelAndClose for one model to store.action.
 */
package com.brivafen.mobile

class ChooseModelAction(val store: Workspace, val model: Model, val close: () -> Unit) : () -> Unit {
    override fun invoke() {
        store.action { chooseModelAndClose(store, model, close) }
    }
}
