package com.brivafen.mobile

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file shows part of the class Workspace. This part handles incoming server
// events: selection updates, session selection, completion notifications and the
// background refresh loop.
// Members used here, declared in other parts:
//   var page: Page
//   val host: Computer?
//   val sending: Boolean
//   val tasks: List<WorkTask>
//   var selected: WorkTask?
//   var directory: String
//   var fileRevision: Int
//   val draft: String
//   val query: Map<String, String>
//   var error: String?
//   var selectionReady: Boolean
//   var messages: (type as declared in other parts)
//   suspend fun refresh()
//   suspend fun loadModels()
//   suspend fun select(task: WorkTask, announce: Boolean)
//   suspend fun loadMessages()
//   suspend fun loadRequests()
//   private fun applySelection(value: JSONObject)
//   private suspend fun hydrateSelection(activate: Boolean)
class Workspace(application: Application) : AndroidViewModel(application) {
    private var modelDirectory = ""
    private var generation = 0
    private var api: WorkspaceApi? = null
    private val notifications = WorkNotifications(application)
    private val statuses: SnapshotStateMap<String, String> = mutableStateMapOf()
    private val completion = CompletionEvents()
    private var snapshot: Job? = null
    private var snapshotDirty = false
    private var taskListDirty = false
    suspend fun receive(envelope: JSONObject) {
        val payload = envelope.obj("payload")
        val type = payload.optString("type")
        val properties = payload.obj("properties")
        if (type == "workspace.selection.updated") {
            val selection = properties.obj("selection")
            if (page in listOf(Page.Tasks, Page.Conversation) && properties.optBoolean("active")) {
                val sessionID = selection.optString("sessionID")
                // The switch is skipped while a draft exists or a send is running. The selection
                // is still applied.
                if ((sessionID != (selected?.id ?: "") || selection.optString("directory") != directory) && draft.isEmpty() && !sending) {
                    if (sessionID.isEmpty()) {
                        generation++
                        selected = null
                        directory = selection.optString("directory")
                        messages = emptyList()
                        selectionReady = false
                        page = Page.Conversation
                        if (modelDirectory != directory) loadModels()
                        hydrateSelection(false)
                        applySelection(selection)
                    } else {
                        // If there is no client or the session lookup returns null, the selection
                        // is still applied.
                        val client = api ?: run {
                            applySelection(selection)
                            return
                        }
                        val task = client.obj("session/$sessionID", query = mapOf("directory" to selection.optString("directory"))) ?: run {
                            applySelection(selection)
                            return
                        }
                        select(WorkTask.from(task), false)
                        applySelection(selection)
                    }
                } else applySelection(selection)
            } else applySelection(selection)
            return
        }
        if (type == "tui.session.select") {
            val sessionID = properties.optString("sessionID")
            if (page !in listOf(Page.Tasks, Page.Conversation) || sessionID.isEmpty() || sessionID == selected?.id || draft.isNotEmpty() || sending) return
            val client = api ?: return
            val task = client.obj("session/$sessionID", query = query) ?: return
            select(WorkTask.from(task), false)
            return
        }
        // Only tasks with a blank parent count as parent sessions.
        val parentSessions = tasks.filter { it.parent.isBlank() }.mapTo(mutableSetOf()) { it.id }
        completion.receive(type, properties, parentSessions)?.let { (sessionID, status) ->
            val destination = if (notifications.remote) null else WorkDestination.parse(host?.id, sessionID)
            if (destination != null) {
                // Only "completed" fetches up to 100 messages before notifying. A failed fetch
                // gives an empty list, which CompletionEvents.ready then judges.
                val messages = if (status != "completed") emptyList() else try {
                    val task = tasks.firstOrNull { it.id == sessionID }
                    api?.list("session/$sessionID/message", mapOf("limit" to "100", "directory" to (task?.directory ?: directory))) ?: emptyList()
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    emptyList()
                }
                if (status != "completed" || CompletionEvents.ready(messages)) {
                    // If the event has no id, sessionID plus the current time in milliseconds is
                    // used.
                    notifications.show(payload.optString("id").ifBlank { "$sessionID:${System.currentTimeMillis()}" }, destination, status)
                }
            }
        }
        if (type == "session.status") statuses[properties.optString("sessionID")] = properties.obj("status").optString("type")
        if (type == "file.edited" || type == "file.watcher.updated") fileRevision++
        when (type) {
            "server.connected", "global.disposed", "server.instance.disposed", "provider.updated" -> {
                // Every type except server.connected clears modelDirectory. The next selection
                // then reloads models, unless directory is also empty.
                if (type != "server.connected") modelDirectory = ""
                refresh()
            }
            else -> {
                if (type.startsWith("message.") || type.startsWith("permission.") || type.startsWith("question.") || type.startsWith("session.")) {
                    snapshotDirty = true
                    if (type in listOf("session.created", "session.updated", "session.deleted", "session.status")) taskListDirty = true
                    // Only one refresh loop runs at a time. Later events just set the dirty flags,
                    // and the running loop sees them, because snapshotDirty is checked again after
                    // every pass.
                    if (snapshot == null) {
                        snapshot = viewModelScope.launch {
                            try {
                                // snapshotDirty is cleared before the 100 ms wait, so events that
                                // arrive during the wait or the reload cause one more pass. A
                                // burst of events is batched into a few reloads.
                                while (snapshotDirty && isActive) {
                                    snapshotDirty = false
                                    delay(100)
                                    // A task-list change takes priority and calls refresh() in
                                    // place of loadMessages() and loadRequests() for that pass.
                                    if (taskListDirty) {
                                        taskListDirty = false
                                        refresh()
                                    } else {
                                        loadMessages()
                                        loadRequests()
                                    }
                                }
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                this@Workspace.error = error.message
                            } finally {
                                // Clearing the job lets the next matching event start a new loop,
                                // also after a failure.
                                snapshot = null
                            }
                        }
                    }
                }
            }
        }
    }

    fun useDebugConnection(value: String) = Unit
}
