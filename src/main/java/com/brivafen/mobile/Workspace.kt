package com.brivafen.mobile

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class Workspace(application: Application) : AndroidViewModel(application) {
    val account = Account(application)
    val notifications = WorkNotifications(application)
    private val completion = CompletionEvents()
    private val preferences = application.getSharedPreferences("workspace", Context.MODE_PRIVATE)

    var page by mutableStateOf(Page.Computers)
    var notificationStatus by mutableStateOf(if (notifications.enabled) "Updates enabled" else "Off")
    var showLogin by mutableStateOf(false)
    var loginReturn by mutableStateOf<String?>(null)
    var pairCode by mutableStateOf("")
    var showPairing by mutableStateOf(false)
    var authenticated by mutableStateOf(false)
    var accountID by mutableStateOf("")
    var email by mutableStateOf("")
    var hosts by mutableStateOf<List<Computer>>(emptyList())
    var host by mutableStateOf<Computer?>(null)
    var error by mutableStateOf<String?>(null)
    var loading by mutableStateOf(true)
    var connecting by mutableStateOf(false)
    var online by mutableStateOf(false)
    var sending by mutableStateOf(false)
    var tasks by mutableStateOf<List<WorkTask>>(emptyList())
    var projects by mutableStateOf<List<String>>(emptyList())
    var selected by mutableStateOf<WorkTask?>(null)
    var directory by mutableStateOf("")
    var home by mutableStateOf("")
    var messages by mutableStateOf<List<Message>>(emptyList())
    var models by mutableStateOf<List<Model>>(emptyList())
    var modelID by mutableStateOf("")
    var variant by mutableStateOf("")
    var agent by mutableStateOf("build")
    var agents by mutableStateOf<List<String>>(listOf("build", "plan", "tester", "developer"))
    var permissions by mutableStateOf<List<JSONObject>>(emptyList())
    var questions by mutableStateOf<List<JSONObject>>(emptyList())
    var fileRevision by mutableStateOf(0)
    var selectionReady by mutableStateOf(false)
    var hasMoreTasks by mutableStateOf(false)
    var hasOlder by mutableStateOf(false)
    val statuses = mutableStateMapOf<String, String>()
    var activity by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    private val drafts = mutableStateMapOf<String, String>()

    var api: WorkspaceApi? = null
        private set
    private var pending: Pair<String, String>? = null
    private var connectionError: String? = null
    private var notificationTarget: WorkDestination? = null
    private var resumed = false
    private var started = false
    private var stream: Job? = null
    private var snapshot: Job? = null
    private var accountRefresh: Job? = null
    private val refreshLock = Mutex()
    private val selectionLock = Mutex()
    private var generation = 0
    private var taskListDirty = false
    private var snapshotDirty = false
    private var selectedOnce = false
    private val identifiers = MessageIdentifier()
    private var taskLimit = 200
    private var messageLimit = 100
    private var modelDirectory = ""
    private val revisions = mutableMapOf<String, Long>()
    private var commands = emptySet<String>()

    init {
        // Restore saved drafts; unreadable data starts with none
        val saved = runCatching { JSONObject(preferences.getString("drafts", "{}") ?: "{}") }.getOrNull() ?: JSONObject()
        for (key in saved.keys()) drafts[key] = saved.optString(key)
    }

    val activeTasks: Set<String>
        get() {
            // Tasks reported active by the server are merged with tasks whose local status is busy
            // or retrying. Entries without a root session ID are skipped.
            val server = activity.map { it.optString("rootSessionID") }.filter { it.isNotEmpty() }.toSet()
            val local = statuses.filterValues { it == "busy" || it == "retry" }.keys
            return server + local
        }

    val workingProjects: Set<String>
        get() {
            val active = activeTasks
            return tasks.filter { it.id in active }.map { it.directory }.toSet()
        }

    /**
     * Drafts are kept per host and per task. With no task selected, the key falls back to the
     * directory, so each project keeps its own new-task draft. For example, host "h1" with no task
     * in "/src" gives "h1:new:/src".
     */
    val draftKey: String
        get() = "${host?.id}:${selected?.id ?: "new:$directory"}"

    val draft: String
        get() = drafts[draftKey] ?: ""

    /**
     * The whole draft map is rewritten to preferences on every change, so drafts survive a
     * restart.
     */
    fun setDraft(value: String) {
        drafts[draftKey] = value
        preferences.edit().putString("drafts", JSONObject(drafts.toMap()).toString()).apply()
    }

    /**
     * This is null when the model ID is empty or not among the loaded models.
     */
    val model: Model?
        get() = models.firstOrNull { it.id == modelID }

    /**
     * Collects the session IDs from every team tool part in the loaded messages. Blank IDs are
     * dropped.
     */
    val teamMembers: Set<String>
        get() = messages.flatMap { it.parts }
            .filter { it.optString("tool") == "ultra_team" }
            .flatMap { part -> part.obj("state").obj("metadata").obj("team").items("tasks") }
            .map { it.optString("sessionID") }
            .filter { it.isNotBlank() }
            .toSet()

    /**
     * The view stays busy while any team member session is running, even after the selected task
     * itself goes idle.
     */
    val busy: Boolean
        get() = (teamMembers + listOfNotNull(selected?.id)).any { statuses[it] == "busy" || statuses[it] == "retry" }

}
