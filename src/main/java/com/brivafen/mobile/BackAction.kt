/*
 * Builds a no-argument callback that calls back on the given workspace each time it is invoked,
 * not when it is built.
 */
package com.brivafen.mobile

fun backAction(store: Workspace): () -> Unit = { store.back() }
