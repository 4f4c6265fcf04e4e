/*
 * Builds a click handler for a listing entry: a folder moves the current directory into the joined
 * path, and anything else opens as a file.
 */
package com.brivafen.mobile

import androidx.compose.runtime.MutableState

import kotlin.Pair

fun filesScreenPathClick(
  folder: Boolean,
  path: String,
  directory: MutableState<String>,
  file: MutableState<Pair<String, String>?>,
): () -> Unit = {
  if (folder) {
    val current =
      filesScreenDirectory(
        directory,
      )
    setFilesScreenDirectory(
      directory,
      joinFolder(
        current,
        path,
      ),
    )
  } else {
    // The file is stored as a pair of the current directory and the clicked path.
    setFilesScreenFile(
      file,
      filesScreenDirectory(
        directory,
      ) to path,
    )
  }
}
