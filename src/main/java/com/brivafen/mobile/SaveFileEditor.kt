/*
 * Writes the edited text through the workspace API, sending the last known digest as "expected" so
 * the server can refuse a stale write. On success, the sent text and the returned digest become
 * the new baseline.
 */
package com.brivafen.mobile

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

suspend fun saveFileEditor(
  api: WorkspaceApi,
  directory: String,
  path: String,
  text: MutableState<String>,
  saving: MutableState<Boolean>,
  original: MutableState<FileContent?>,
  error: MutableState<String?>,
) {
  // Read once so the stored baseline matches exactly what was sent.
  val next = fileEditorText(text)
  setFileEditorSaving(saving, true)
  try {
    val data = api.obj(
      "api/fs/write",
      "PUT",
      mapOf("location[directory]" to directory),
      json(
        "path" to path,
        "content" to next,
        "expected" to fileEditorOriginal(
          original,
        )!!.digest,
      ),
    )
    val digest: String = data.obj("data").getString("digest")
    setFileEditorOriginal(original, FileContent(next, digest))
    setFileEditorError(error, null)
  } catch (cancelled: CancellationException) {
    throw cancelled
  } catch (failure: Exception) {
    // A 409 status gets a fixed conflict message that keeps the edits, and other failures show
    // their own message.
    setFileEditorError(
      error,
      if (failure is ApiFailure && failure.status == 409) {
        "This file changed on your " +
          "computer. Your edits are " +
          "kept here. " +
          "Close and reopen it to " +
          "load the latest version."
      } else {
        failure.message
      },
    )
  } finally {
    setFileEditorSaving(saving, false)
  }
}
