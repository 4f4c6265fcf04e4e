/*
 * Creates a directory through the workspace API, trimming the name, then clears the form and bumps
 * the revision; failures go to the error state.
 */
package com.brivafen.mobile

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

suspend fun createDirectory(
  api: WorkspaceApi,
  creatingNow: MutableState<Boolean>,
  directory: MutableState<String>,
  name: MutableState<String>,
  creating: MutableState<Boolean>,
  revision: MutableState<Int>,
  error: MutableState<String?>,
) {
  // Set before the request and cleared in finally, so it resets on success, failure or
  // cancellation.
  setFilesScreenCreatingNow(creatingNow, true)
  try {
    api.obj(
      "api/fs/directory",
      "POST",
      mapOf("location[directory]" to filesScreenDirectory(directory)),
      json("name" to filesScreenName(name).trim()),
    )
    setFilesScreenCreating(creating, false)
    setFilesScreenName(name, "")
    setFilesScreenRevision(
      revision,
      filesScreenRevision(revision) + 1,
    )
  } catch (cancelled: CancellationException) {
    // Rethrown so coroutine cancellation propagates rather than showing as an error.
    throw cancelled
  } catch (failure: Exception) {
    setFilesScreenError(error, failure.message)
  } finally {
    setFilesScreenCreatingNow(creatingNow, false)
  }
}
