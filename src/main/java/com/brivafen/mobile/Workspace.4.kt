package com.brivafen.mobile

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Workspace(application: Application) : AndroidViewModel(application) {
    private val statuses = mutableStateMapOf<String, String>()
    private val refreshLock = Mutex()

    private var api: WorkspaceApi? = null
    private var generation = 0
    private var selectedOnce = false
    private var connectionError: String? = null
    private var taskLimit = 0
    private var messageLimit = 0
    private var modelDirectory: String? = null

    // Reloads tasks, activity, projects, paths and the server-side selection under refreshLock.
    suspend fun refresh(): Unit = refreshLock.withLock {
        val current = api ?: return
        val sessions = current.list("experimental/session", mapOf("limit" to taskLimit.toString(), "roots" to "true"))
        // The api may have been replaced while the list request was suspended; stale results are
        // dropped rather than written into the new connection's state.
        if (api !== current) return
        val roots = sessions.map { WorkTask.from(it) }.filter { it.parent.isEmpty() }
        tasks = roots
        // A full page means more tasks may exist, so 50 of 50 reports more even when none remain.
        hasMoreTasks = sessions.size == taskLimit
        // A 404 from the activity endpoint is treated as no activity.
        val activity = try {
            current.list("global/activity")
        } catch (error: ApiFailure) {
            if (error.status != 404) throw error
            emptyList()
        }
        if (api !== current) return
        setActivity(activity)
        // Running root sessions that are not in the listed tasks are added to it.
        val activeRoots = activity.distinctBy { it.optString("rootSessionID") }
        val missingRoots = activeRoots.filterNot { root -> tasks.any { it.id == root.optString("rootSessionID") } }
        tasks = tasks + missingRoots.map {
            WorkTask(it.getString("rootSessionID"), it.optString("rootTitle", "Running task"), it.getString("directory"))
        }

        val loadedProjects = current.list("project").map { it.optString("worktree") }.filter { it.isNotBlank() && it != "/" }
        // Projects also include the directories of the listed tasks.
        projects = (loadedProjects + tasks.map { it.directory }).distinct().sortedBy { it.lowercase() }
        if (home.isEmpty()) {
            val path = current.obj("path")
            home = path.optString("home")
            if (directory.isEmpty()) directory = home.ifEmpty { path.optString("directory") }
        }
        // Captured before the selection request so a navigation that bumps generation during the
        // await wins over the server's selection.
        val refreshStartGeneration = generation
        val selection = current.obj("global/selection")
        val active = selection.obj("active")
        val firstSelection = !selectedOnce
        val selectionCanMove = page in listOf(Page.Tasks, Page.Conversation) && draft.isEmpty() && !sending
        val shouldFollowSelection = firstSelection || selectionCanMove
        if (api === current && refreshStartGeneration == generation && shouldFollowSelection && active.optString("directory").isNotBlank()) {
            val selectedDirectory = active.getString("directory")
            val sessionId = active.optString("sessionID")
            if (selectedDirectory != directory || sessionId != (selected?.id ?: "")) {
                val activeTask = sessionId.takeIf { it.isNotBlank() }?.let { id ->
                    tasks.firstOrNull { it.id == id } ?: WorkTask.from(current.obj("session/$id", query = mapOf("directory" to selectedDirectory)))
                }
                // Rechecked after the session fetch, since the api, generation, draft or sending
                // can change while it is suspended.
                if (api === current && refreshStartGeneration == generation && (firstSelection || (draft.isEmpty() && !sending))) {
                    // Bumping generation marks work started under the old selection as stale.
                    generation += 1
                    directory = selectedDirectory
                    selected = activeTask
                    messages = emptyList()
                    permissions = emptyList()
                    questions = emptyList()
                    messageLimit = 100
                    selectionReady = false
                    // On the first selection the conversation opens only when a task is selected.
                    if (activeTask != null || !firstSelection) page = Page.Conversation
                }
            }
        }
        applySelection(active)
        selectedOnce = true
        if (models.isEmpty() || modelDirectory != directory) loadModels()
        hydrateSelection(activate = false)
        // If directory changes while the status request is pending, the result belongs to the old
        // directory and is not applied.
        val sessionDirectory = directory
        val status = current.obj("session/status", query = query)
        if (sessionDirectory == directory) {
            statuses.clear()
            activity.forEach { statuses[it.getString("sessionID")] = it.obj("status").optString("type") }
            // Written after the activity entries, so this endpoint's type wins for the same
            // session ID.
            status.keys().forEach { statuses[it] = status.obj(it).optString("type") }
        }
        // Swaps in the freshly listed copy of the selected task, keeping the old one if it is no
        // longer listed.
        selected?.let { task -> selected = tasks.firstOrNull { it.id == task.id } ?: task }
        loadMessages()
        loadRequests()

        online = true
        loading = false
        // Only an error set by a failed connection is cleared; other errors stay visible.
        if (connectionError != null && error == connectionError) error = null
        connectionError = null
    }

}
