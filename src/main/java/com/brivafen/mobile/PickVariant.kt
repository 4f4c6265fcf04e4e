/*
 * Suspend wrapper that passes the chosen value to store.chooseVariant.
 */
package com.brivafen.mobile

suspend fun pickVariant(store: Workspace, value: String) {
    store.chooseVariant(value)
}
