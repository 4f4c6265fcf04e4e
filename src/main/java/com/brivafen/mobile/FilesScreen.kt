package com.brivafen.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

// Reads and writes of the Files screen's state, one MutableState each.
fun filesScreenDirectory(state: MutableState<String>) = state.value
fun setFilesScreenDirectory(state: MutableState<String>, value: String) { state.value = value }
fun setFilesScreenFile(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { state.value = value }
fun filesScreenName(state: MutableState<String>) = state.value
fun setFilesScreenName(state: MutableState<String>, value: String) { state.value = value }
fun setFilesScreenCreating(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setFilesScreenCreatingNow(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun filesScreenRevision(state: MutableState<Int>) = state.value
fun setFilesScreenRevision(state: MutableState<Int>, value: Int) { state.value = value }
fun setFilesScreenError(state: MutableState<String?>, value: String?) { state.value = value }
fun fileEditorText(state: MutableState<String>) = state.value
fun fileEditorOriginal(state: MutableState<FileContent?>) = state.value
fun setFileEditorOriginal(state: MutableState<FileContent?>, value: FileContent?) { state.value = value }
fun setFileEditorSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setFileEditorError(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * Unsaved edits ask first; without them the editor closes at once.
 */
fun fileEditorClose(dirty: Boolean, dismiss: () -> Unit, discard: MutableState<Boolean>) {
    if (dirty) discard.value = true else dismiss()
}

/**
 * The computer's folders, directories first, and the text editor for one of its files. The page
 * is also the folder chooser: "Use this local folder" starts a task there.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilesScreen(store: Workspace) {
    val api = store.api ?: return
    val directory = remember { mutableStateOf(store.directory.ifEmpty { store.home }) }
    val file = remember { mutableStateOf<Pair<String, String>?>(null) }
    val name = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    val creatingNow = remember { mutableStateOf(false) }
    val revision = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    var entries by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    file.value?.let { (folder, path) ->
        FileEditor(api, folder, path, onClose = { setFilesScreenFile(file, null) })
        return
    }
    // Listed again on refresh, after a folder is made, and when the computer reports file changes.
    LaunchedEffect(directory.value, revision.value, store.fileRevision) {
        try {
            val listing = api.obj("api/fs/list", query = mapOf("location[directory]" to directory.value, "path" to "."))
            entries = listing.items("data").sortedWith(PathThenBy(DirectoriesFirst()))
            setFilesScreenError(error, null)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            entries = emptyList()
            setFilesScreenError(error, failure.message)
        }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(folderName(directory.value)) },
            navigationIcon = { IconButton(onClick = remember(store) { backAction(store) }, content = ScreensLambdas.backIcon) },
            actions = {
                IconButton(onClick = { setFilesScreenDirectory(directory, store.home) }, content = homeIcon)
                IconButton(onClick = { setFilesScreenDirectory(directory, parentFolder(directory.value)) }, content = parentFolderIcon)
                IconButton(onClick = { setFilesScreenRevision(revision, filesScreenRevision(revision) + 1) }, content = refreshIcon)
                IconButton(onClick = { setFilesScreenCreating(creating, true) }, content = createLocalFolderIcon)
            },
        )
        Button(
            onClick = { store.action { useFolder(store, directory.value) } },
            modifier = Modifier.padding(horizontal = 20.dp),
            content = useLocalFolderButtonText,
        )
        error.value?.let { Text(it, modifier = Modifier.padding(20.dp), color = MaterialTheme.colorScheme.error) }
        // One listing for the keys, types and rows, as the list may read it later than this line.
        val listed = entries
        val keyAt = ItemsKeyAt<JSONObject>({ getString("path") }, listed)
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            items(
                count = listed.size,
                key = { index -> keyAt(index)!! },
                contentType = ItemsContentType<JSONObject>(ItemsNullKey, listed),
            ) { index -> FilesItemContent(listed, directory, file)(this, index) }
        }
    }
    if (creating.value) {
        AlertDialog(
            onDismissRequest = { setFilesScreenCreating(creating, false) },
            title = newFolderText,
            text = {
                OutlinedTextField(
                    value = filesScreenName(name),
                    onValueChange = { setFilesScreenName(name, it) },
                    label = folderNameLabel,
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { store.action { createDirectory(api, creatingNow, directory, name, creating, revision, error) } },
                    enabled = !creatingNow.value && filesScreenName(name).isNotBlank(),
                ) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = { setFilesScreenCreating(creating, false) }, content = cancelButtonText) },
        )
    }
}

/**
 * Edits one text file of the computer. Saving sends the digest it was opened with, so a file
 * changed on the computer meanwhile is not overwritten.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileEditor(api: WorkspaceApi, directory: String, path: String, onClose: () -> Unit) {
    val text = remember { mutableStateOf("") }
    val original = remember { mutableStateOf<FileContent?>(null) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val discard = remember { mutableStateOf(false) }
    LaunchedEffect(directory, path) {
        try {
            val data = api.bytes(api.request("api/fs/read", query = mapOf("location[directory]" to directory, "path" to path)))
            val content = FileContent.decode(data)
            setFileEditorOriginal(original, content)
            text.value = content.text
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            setFileEditorError(error, failure.message)
        }
    }
    val loaded = fileEditorOriginal(original)
    val dirty = loaded != null && fileEditorText(text) != loaded.text
    val scope = rememberCoroutineScope()
    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(folderName(path)) },
            actions = {
                TextButton(onClick = closeFileEditor(dirty, onClose, discard), content = closeButtonText)
                TextButton(
                    onClick = { scope.launch { saveFileEditor(api, directory, path, text, saving, original, error) } },
                    enabled = loaded != null && !saving.value,
                ) { Text("Save") }
            },
        )
        error.value?.let { Text(it, modifier = Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.error) }
        OutlinedTextField(
            value = fileEditorText(text),
            onValueChange = { text.value = it },
            modifier = Modifier.weight(1f).fillMaxWidth().padding(8.dp),
            enabled = loaded != null,
            textStyle = TextStyle(fontFamily = FontFamily.Monospace),
        )
    }
    if (discard.value) {
        AlertDialog(
            onDismissRequest = { discard.value = false },
            title = discardUnsavedChangesTitle,
            text = unsavedChangesMessage,
            confirmButton = { TextButton(onClick = { discard.value = false; onClose() }, content = discardChangesText) },
            dismissButton = { TextButton(onClick = { discard.value = false }, content = keepEditingText) },
        )
    }
}
