/*
 * Wraps fileEditorClose in a no-argument callback that captures dirty, dismiss and discard.
 */
package com.brivafen.mobile

import androidx.compose.runtime.MutableState

fun closeFileEditor(
  dirty: Boolean,
  dismiss: () -> Unit,
  discard: MutableState<Boolean>,
): () -> Unit = { fileEditorClose(dirty, dismiss, discard) }
