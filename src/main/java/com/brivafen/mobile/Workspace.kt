/*
 * Holds the mobile client's whole screen state as Compose state in an Android view model, and
 * fills it from an account service, a per-host workspace API and that host's server event stream.
 * Account requests load the computer list. connect swaps in a new API client, reloads everything
 * through refresh and starts the stream, whose events go to receive and trigger targeted or
 * debounced reloads. A generation counter and identity checks against the current api let long
 * suspending calls drop their results once the host, task or directory has changed. start and
 * pause bound the background poller and stream jobs. Drafts are kept per host and task in shared
 * preferences.
 */
package com.brivafen.mobile

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

class Workspace(application: Application) : AndroidViewModel(application) {
    val account = Account(application)
    val notifications = WorkNotifications(application)
    /**
     * Turns stream events into session and status pairs for local notifications; disconnect clears
     * it.
     */
    private val completion = CompletionEvents()
    /**
     * Only the "drafts" key is stored here, as one JSON object that maps each draft key to its
     * text.
     */
    private val preferences = application.getSharedPreferences("workspace", Context.MODE_PRIVATE)

    var page by mutableStateOf(Page.Computers)
    /**
     * This is user-facing text, not a flag; the notification calls below replace it with the text
     * they return.
     */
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
    /**
     * Fallback agent names, used until loadModels receives a non-empty list of visible agents from
     * the server.
     */
    var agents by mutableStateOf<List<String>>(listOf("build", "plan", "tester", "developer"))
    var permissions by mutableStateOf<List<JSONObject>>(emptyList())
    var questions by mutableStateOf<List<JSONObject>>(emptyList())
    /**
     * Only counts up; receive bumps it on file edit and watcher events so observers can reload
     * file views.
     */
    var fileRevision by mutableStateOf(0)
    /**
     * send refuses to run while this is false; hydrateSelection sets it only when the draft key is
     * unchanged at the end of its request.
     */
    var selectionReady by mutableStateOf(false)
    var hasMoreTasks by mutableStateOf(false)
    var hasOlder by mutableStateOf(false)
    /**
     * Maps a session id to its status type, such as "busy" or "retry"; refresh rebuilds it and
     * session.status events update single entries.
     */
    val statuses = mutableStateMapOf<String, String>()
    /**
     * Entries from "global/activity", each read for rootSessionID, rootTitle, sessionID, directory
     * and status.
     */
    var activity by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    /**
     * Keyed by draftKey, so each host and task, or each host and new-task directory, has its own
     * text.
     */
    private val drafts = mutableStateMapOf<String, String>()

    var api: WorkspaceApi? = null
        private set
    /**
     * Pairs a key built from task, agent, model, variant and text with a message id, so a retried
     * send of identical input reuses the id.
     */
    private var pending: Pair<String, String>? = null
    /**
     * Last stream failure message; a later successful refresh clears error only while error still
     * shows this message.
     */
    private var connectionError: String? = null
    /**
     * Held until the next refreshComputers has a fresh host list to look the target up in.
     */
    private var notificationTarget: WorkDestination? = null
    /**
     * Makes the automatic reconnect to the last host happen at most once; signOut sets it back to
     * false.
     */
    private var resumed = false
    /**
     * True between start and pause; startStream does nothing while it is false.
     */
    private var started = false
    private var stream: Job? = null
    /**
     * Debounce job for event-driven reloads; null when idle, so receive starts at most one at a
     * time.
     */
    private var snapshot: Job? = null
    private var accountRefresh: Job? = null
    /**
     * refreshLock serializes whole refresh runs; selectionLock serializes selection PATCH
     * requests.
     */
    private val refreshLock = Mutex()
    private val selectionLock = Mutex()
    /**
     * Incremented whenever the connection, task or directory is switched; suspended work compares
     * a saved copy to drop stale results.
     */
    private var generation = 0
    /**
     * Set by receive and consumed by the snapshot loop, which picks a full refresh or a lighter
     * message reload from them.
     */
    private var taskListDirty = false
    private var snapshotDirty = false
    /**
     * False until the first refresh after a connection has applied the server selection; that
     * first refresh follows the selection even over a draft.
     */
    private var selectedOnce = false
    private val identifiers = MessageIdentifier()
    /**
     * Page sizes that grow by 200 and 100 through moreTasks and older; a page that comes back
     * exactly full sets hasMoreTasks or hasOlder.
     */
    private var taskLimit = 200
    private var messageLimit = 100
    /**
     * Directory the model list was loaded for; an empty value forces loadModels on the next
     * refresh.
     */
    private var modelDirectory = ""
    /**
     * Highest selection revision seen for each key of the form "directory\nsessionID".
     */
    private val revisions = mutableMapOf<String, Long>()
    /**
     * Server command names; send routes "/name" text through the command endpoint only when the
     * name is listed here.
     */
    private var commands = emptySet<String>()

    init {
        // Restore saved drafts; unreadable data starts with none
        val saved = runCatching { JSONObject(preferences.getString("drafts", "{}") ?: "{}") }.getOrNull() ?: JSONObject()
        // optString gives the string form of any non-string value, so every saved key yields some
        // draft text.
        for (key in saved.keys()) drafts[key] = saved.optString(key)
    }

    val activeTasks: Set<String>
        get() {
            // Union of root ids with server activity and locally busy or retrying sessions;
            // activity root "a" and statuses {b: busy, c: idle} give {a, b}.
            val server = activity.map { it.optString("rootSessionID") }.filter { it.isNotEmpty() }.toSet()
            val local = statuses.filterValues { it == "busy" || it == "retry" }.keys
            return server + local
        }

    val workingProjects: Set<String>
        get() {
            val active = activeTasks
            // Only tasks already in the list count, so an active id with no matching task adds no
            // project.
            return tasks.filter { it.id in active }.map { it.directory }.toSet()
        }

    val draftKey: String
        get() = "${host?.id}:${selected?.id ?: "new:$directory"}"

    val draft: String
        get() = drafts[draftKey] ?: ""

    fun setDraft(value: String) {
        // The whole map is rewritten on every keystroke; SharedPreferences apply writes it to disk
        // asynchronously.
        drafts[draftKey] = value
        preferences.edit().putString("drafts", JSONObject(drafts.toMap()).toString()).apply()
    }

    val model: Model?
        get() = models.firstOrNull { it.id == modelID }

    /**
     * Collects session ids of subtasks listed by "ultra_team" tool parts in the loaded messages;
     * these sessions count toward busy and toward request filtering.
     */
    val teamMembers: Set<String>
        get() = messages.flatMap { it.parts }
            .filter { it.optString("tool") == "ultra_team" }
            .flatMap { part -> part.obj("state").obj("metadata").obj("team").items("tasks") }
            .map { it.optString("sessionID") }
            .filter { it.isNotBlank() }
            .toSet()

    val busy: Boolean
        get() = (teamMembers + listOfNotNull(selected?.id)).any { statuses[it] == "busy" || statuses[it] == "retry" }

    /**
     * Reads directory at each call, so a request uses whatever directory is current when it is
     * built.
     */
    val query: Map<String, String> get() = mapOf("directory" to directory)

    fun action(block: suspend () -> Unit): Job = viewModelScope.launch {
        // Cancellation is rethrown so the job ends normally; any other exception is shown through
        // error instead of crashing.
        try { block() } catch (failure: CancellationException) { throw failure } catch (failure: Exception) { error = failure.message }
    }

    fun start() {
        started = true
        // Notifications are only registered when an account is already known.
        if (notifications.enabled && accountID.isNotBlank()) action { syncNotifications() }
        if (api != null) startStream()
        // The null check keeps a single poller across repeated start calls; refreshComputers
        // catches its own failures, so the loop keeps running.
        if (accountRefresh == null) {
            // Poll the host list every 15 seconds while the computers page is showing.
            accountRefresh = viewModelScope.launch { while (isActive) { if (page == Page.Computers) refreshComputers(); delay(15_000) } }
        }
    }

    fun pause() {
        // The snapshot job is cancelled too; receive starts a new one on demand after start
        // reopens the stream.
        started = false; stream?.cancel(); stream = null
        accountRefresh?.cancel(); accountRefresh = null; snapshot?.cancel(); snapshot = null
    }

    /**
     * Loads the account and its hosts, opens a waiting notification target and, once per sign-in,
     * reconnects to the last host; failures end up in error or the signed-out state.
     */
    suspend fun refreshComputers() {
        try {
            val result = account.request("hosts")
            val accountID = result.obj("account").optString("id")
            // A different account tears down the current host connection first; the first load,
            // with no id yet, keeps it.
            if (this.accountID.isNotEmpty() && this.accountID != accountID) disconnect()
            this.accountID = accountID; email = result.obj("account").optString("email")
            authenticated = true
            // Online hosts come first; the sort is stable, so the server order holds within each
            // group.
            hosts = result.items("hosts").map(Computer::from).sortedByDescending { it.online }
            error = null
            // The target is cleared before opening, so a failing open is not retried on the next
            // poll.
            notificationTarget?.let { notificationTarget = null; openNotification(it) }
            // Reconnect once to the last used host if it is online and no pairing is in progress.
            if (!resumed && !showPairing && pairCode.isBlank()) {
                resumed = true
                hosts.firstOrNull { it.id == account.lastHost && it.online }?.let { connect(it) }
            }
        } catch (failure: CancellationException) { throw failure } catch (failure: ApiFailure) {
            // 401 means the session is no longer valid: the UI returns to signed-out with no hosts
            // and no error text.
            if (failure.status == 401) { authenticated = false; hosts = emptyList() }
            else error = failure.message
        } catch (failure: Exception) { error = failure.message }
        // Cleared on every path except cancellation, including both failure branches above.
        loading = false
    }

    suspend fun connect(computer: Computer) {
        // Concurrent connect calls are ignored; finally resets the flag even when account.connect
        // or refresh throws.
        if (connecting) return
        connecting = true
        try {
            // The client is built before disconnect, so a failed connection attempt leaves the
            // existing connection in place.
            val client = account.connect(computer, accountID)
            disconnect()
            host = computer; api = client; page = Page.Tasks
            // Resetting selectedOnce lets the first refresh on this host follow the server
            // selection.
            selectedOnce = false; loading = true; refresh(); startStream()
            if (notifications.enabled) syncNotifications()
        } finally { connecting = false; loading = false }
    }

    fun disconnect() {
        // Bumping generation at the end invalidates any in-flight work; drafts stay, since their
        // keys carry the host id.
        completion.clear(); stream?.cancel(); stream = null
        snapshot?.cancel(); snapshot = null
        api = null; host = null; selected = null
        messages = emptyList(); statuses.clear(); activity = emptyList()
        tasks = emptyList(); projects = emptyList()
        directory = ""; home = ""; models = emptyList()
        modelDirectory = ""; selectionReady = false; online = false
        page = Page.Computers; pending = null; generation++
    }

    suspend fun approvePairing() {
        // When pairingCode yields null nothing is sent and the pairing dialog stays as it is.
        val code = pairingCode(pairCode) ?: return
        // A failed request throws before the code is cleared, so the user can retry it.
        account.request("pair/approve", "POST", json("code" to code))
        pairCode = ""
        showPairing = false
        refreshComputers()
    }
    suspend fun signOut() {
        // The account is signed out before local state is reset; resumed is cleared so the next
        // sign-in may auto-reconnect again.
        account.signOut()
        notifications.clear()
        notificationStatus = "Off"
        notificationTarget = null
        disconnect()
        accountID = ""
        email = ""
        hosts = emptyList()
        authenticated = false
        resumed = false
    }
    suspend fun enableNotifications() {
        notificationStatus = notifications.enable(account, accountID)
    }
    private suspend fun syncNotifications() {
        try {
            // A failure here only changes the status text and never sets error.
            notificationStatus = notifications.register(account, accountID)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            notificationStatus =
                "Couldn’t refresh background alerts. They will reconnect when this connection is restored."
        }
    }
    suspend fun disableNotifications() {
        notifications.disable(account)
        notificationStatus = "Off"
    }
    fun followNotification(target: WorkDestination) {
        // Remember the target, then refresh the computer list in the background.
        notificationTarget = target
        action { refreshComputers() }
    }
    private suspend fun openNotification(target: WorkDestination) {
        // A target whose host is not in the list is ignored without a message.
        val destination = hosts.firstOrNull { it.id == target.host } ?: return
        if (!destination.online) {
            page = Page.Computers
            error = "This computer is offline. Open BrokenCode on it to continue."
            return
        }
        // connect returns at once if another connect is running, so api may still be missing and
        // the next line then stops.
        if (host?.id != target.host || api == null) connect(destination)
        val currentApi = api ?: return

        // The session is fetched without a directory query; select then switches directory to the
        // task's own.
        val task = WorkTask.from(currentApi.obj("session/${target.session}"))
        select(task)
    }

    // Reloads tasks, activity, projects, paths and the server-side selection under refreshLock.
    suspend fun refresh(): Unit = refreshLock.withLock {
        // Captures the client; each api !== current check after a suspension drops the results if
        // the connection was replaced meanwhile.
        val current = api ?: return
        val sessions = current.list("experimental/session", mapOf("limit" to taskLimit.toString(), "roots" to "true"))
        if (api !== current) return
        // Entries with a parent are filtered out again even though roots=true is requested.
        val roots = sessions.map { WorkTask.from(it) }.filter { it.parent.isEmpty() }
        tasks = roots
        // An exactly full page may hide more: limit 200 with 200 returned gives true, 150 returned
        // gives false.
        hasMoreTasks = sessions.size == taskLimit
        // A 404 from the activity endpoint is treated as no activity.
        val activity = try {
            current.list("global/activity")
        } catch (error: ApiFailure) {
            // Any other failure propagates and aborts the refresh.
            if (error.status != 404) throw error
            emptyList()
        }
        if (api !== current) return
        this.activity = activity
        // Running root sessions that are not in the listed tasks are added to it.
        val activeRoots = activity.distinctBy { it.optString("rootSessionID") }
        val missingRoots = activeRoots.filterNot { root -> tasks.any { it.id == root.optString("rootSessionID") } }
        tasks = tasks + missingRoots.map {
            // getString throws when an entry lacks rootSessionID or directory, which aborts the
            // whole refresh.
            WorkTask(it.getString("rootSessionID"), it.optString("rootTitle", "Running task"), it.getString("directory"))
        }

        // Blank worktrees and the filesystem root "/" are not offered as projects.
        val loadedProjects = current.list("project").map { it.optString("worktree") }.filter { it.isNotBlank() && it != "/" }
        // Projects also include the directories of the listed tasks.
        projects = (loadedProjects + tasks.map { it.directory }).distinct().sortedBy { it.lowercase() }
        // home is loaded once per connection, since disconnect clears it; directory falls back to
        // home and then to the server's directory.
        if (home.isEmpty()) {
            val path = current.obj("path")
            home = path.optString("home")
            if (directory.isEmpty()) directory = home.ifEmpty { path.optString("directory") }
        }
        val refreshStartGeneration = generation
        val selection = current.obj("global/selection")
        val active = selection.obj("active")
        val firstSelection = !selectedOnce
        // After the first selection the server may move the view only on the task pages, with an
        // empty draft and nothing sending, so typing is never discarded.
        val selectionCanMove = page in listOf(Page.Tasks, Page.Conversation) && draft.isEmpty() && !sending
        val shouldFollowSelection = firstSelection || selectionCanMove
        // refreshStartGeneration is taken just before the selection request, so a local select
        // during that request cancels the move.
        if (api === current && refreshStartGeneration == generation && shouldFollowSelection && active.optString("directory").isNotBlank()) {
            val selectedDirectory = active.getString("directory")
            val sessionId = active.optString("sessionID")
            if (selectedDirectory != directory || sessionId != (selected?.id ?: "")) {
                // A blank session id means a new task in that directory, so activeTask stays null;
                // otherwise a task missing from the list is fetched with the selected directory.
                val activeTask = sessionId.takeIf { it.isNotBlank() }?.let { id ->
                    tasks.firstOrNull { it.id == id } ?: WorkTask.from(current.obj("session/$id", query = mapOf("directory" to selectedDirectory)))
                }
                // Checked again because the session fetch above suspended.
                if (api === current && refreshStartGeneration == generation && (firstSelection || (draft.isEmpty() && !sending))) {
                    // Bumping generation drops older in-flight loads that belonged to the previous
                    // task.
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
        // Runs even when the selection was not followed; it always records the revision but
        // changes model and agent only for the current directory and task.
        applySelection(active)
        selectedOnce = true
        // Models load when none are loaded yet or when they were loaded for another directory.
        if (models.isEmpty() || modelDirectory != directory) loadModels()
        hydrateSelection(activate = false)
        val sessionDirectory = directory
        val status = current.obj("session/status", query = query)
        // Statuses are replaced only if the directory did not change during the status request.
        if (sessionDirectory == directory) {
            statuses.clear()
            // Activity goes in first and the status endpoint second, so the endpoint wins for a
            // session found in both.
            activity.forEach { statuses[it.getString("sessionID")] = it.obj("status").optString("type") }
            status.keys().forEach { statuses[it] = status.obj(it).optString("type") }
        }
        // Swaps in the fresh copy from the list; a task missing from the list keeps its old
        // object.
        selected?.let { task -> selected = tasks.firstOrNull { it.id == task.id } ?: task }
        loadMessages()
        loadRequests()

        online = true
        loading = false
        // Only a stream error is cleared here; other error text stays visible.
        if (connectionError != null && error == connectionError) error = null
        connectionError = null
    }

    /**
     * Loads connected providers' models, picks a model if the current one vanished, then loads
     * visible agents and command names; results are dropped if the directory changed during the
     * provider and config requests.
     */
    suspend fun loadModels() {
        val api = api ?: return
        val directory = directory

        val provider = api.obj("provider", query = query)
        val connected =
            provider
                .optJSONArray("connected")
                ?.let { array ->
                    (0 until array.length()).map(array::optString).toSet()
                }.orEmpty()

        val loadedModels = mutableListOf<Model>()
        for (provider in provider.items("all").filter { it.optString("id") in connected }) {
            val models = provider.obj("models")
            loadedModels +=
                models
                    .keys()
                    .asSequence()
                    .map { key ->
                        models.obj(key).let { model ->
                            Model(
                                provider = provider.getString("id"),
                                model = model.optString("id", key),
                                name = model.optString("name", key),
                                variants = orderedVariants(model.obj("variants").keys().asSequence().toList()),
                            )
                        }
                    }.toList()
        }

        // Sorted by provider, then model, so the fallback first model is stable.
        val refreshedModels = loadedModels.sortedWith(compareBy(Model::provider, Model::model))
        val config = api.obj("config", query = query)
        // The directory changed while loading; these results are stale.
        if (directory != this@Workspace.directory) return

        models = refreshedModels
        modelDirectory = directory
        if (models.none { it.id == modelID }) {
            // Only runs when modelID is not among the loaded models: the config model wins, then a
            // model matching the provider's default entry, such as default {"p": "m"} picking
            // provider p with model m, then the first model, else empty.
            modelID =
                models.firstOrNull { it.id == config.optString("model") }?.id
                    ?: models.firstOrNull { provider.obj("default").optString(it.provider) == it.model }?.id
                    ?: models.firstOrNull()?.id.orEmpty()
        }

        val loadedAgents =
            api
                .list("agent", query = query)
                .filterNot { it.optBoolean("hidden") || it.optString("mode") == "subagent" }
                .map { it.optString("name") }
        // An empty visible list keeps the previous agents.
        if (loadedAgents.isNotEmpty()) agents = loadedAgents

        commands = api.list("command", query = query).mapTo(mutableSetOf()) { it.optString("name") }
    }

    suspend fun select(
        task: WorkTask,
        announce: Boolean = true,
    ) {
        // Reselecting the current task only shows the conversation, without reloading.
        if (selected?.id == task.id) {
            page = Page.Conversation
            return
        }
        // The token is compared after suspensions; a newer select, newTask or disconnect makes
        // this one stop.
        val token = ++generation
        selected = task
        directory = task.directory
        messages = emptyList()
        permissions = emptyList()
        questions = emptyList()
        messageLimit = 100
        selectionReady = false
        page = Page.Conversation
        // loadModels suspends, hence the token check after it.
        if (modelDirectory != directory) loadModels()
        // Another selection started meanwhile.
        if (token != generation) return
        hydrateSelection(activate = announce)
        loadMessages()
        loadRequests()
        val api = api
        // announce is false when the switch came from the server, so the selection is not echoed
        // back.
        if (announce && token == generation && api != null) {
            api.json(
                "tui/select-session",
                method = "POST",
                query = query,
                body = json("sessionID" to task.id),
            )
        }
    }

    suspend fun openAgent(id: String) {
        val api = api ?: return
        val session = api.obj("session/$id", query = query)
        select(WorkTask.from(session))
    }

    suspend fun newTask(folder: String = this.directory) {
        // Bumping generation first makes in-flight loads for the previous task drop their results.
        generation++
        selected = null
        this.directory = folder
        messages = emptyList()
        permissions = emptyList()
        questions = emptyList()
        selectionReady = false
        page = Page.Conversation
        if (modelDirectory != this.directory) loadModels()
        // activate = true publishes the local model, agent and variant for the new-task selection.
        hydrateSelection(activate = true)
    }

    suspend fun useFolder(folder: String) {
        val api = api ?: return
        // The server resolves the folder; require throws on an empty result, which action reports
        // through error.
        val resolved = api.obj("path", query = mapOf("directory" to folder))
        val path = resolved.optString("directory") ?: return
        require(path.isNotEmpty())
        newTask(path)
    }

    suspend fun loadMessages() {
        val task = selected ?: return
        val api = api ?: return
        // Requested with the task's own directory; the result is dropped if another task was
        // selected meanwhile.
        val data = api.list("session/${task.id}/message", mapOf("directory" to task.directory, "limit" to "$messageLimit"))
        if (selected?.id == task.id) {
            messages = data.map { Message.from(it) }
            // A full page may hide more: limit 100 with 100 messages gives true.
            hasOlder = messages.size == messageLimit
        }
    }

    suspend fun loadRequests() {
        val task = selected ?: return
        // Team member sessions are in scope, so their permission and question requests show with
        // the task.
        val scope = teamMembers + task.id
        // api is read separately for each call, so a connection dropped in between ends the load.
        val p = (api ?: return).list("permission", query)
        val q = (api ?: return).list("question", query)
        if (selected?.id == task.id) {
            permissions = p.filter { scope.contains(it.optString("sessionID")) }
            questions = q.filter { scope.contains(it.optString("sessionID")) }
        }
    }

    suspend fun moreTasks() {
        taskLimit += 200
        refresh()
    }

    suspend fun older() {
        messageLimit += 100
        loadMessages()
    }

    // Selections older than the last one seen for the same directory and session are ignored.
    private fun applySelection(selection: JSONObject) {
        // Newline-joined directory and session id; a selection with no session id uses an empty
        // second part.
        val identity = "${selection.optString("directory")}\n${selection.optString("sessionID")}"
        val revision = selection.optLong("revision")
        val current = revisions[identity] ?: 0L
        // Missing revisions count as 0, and an equal revision is still applied.
        if (revision < current) return
        revisions[identity] = revision
        // Only a selection for the current directory and task changes the pickers; its revision
        // was already recorded above.
        if (selection.optString("directory") != directory || selection.optString("sessionID") != (selected?.id ?: "")) return
        val model = obj(selection, "model")
        // Model ids are stored as "providerID/modelID".
        if (model.optString("providerID").isNotEmpty()) modelID = "${model.getString("providerID")}/${model.getString("modelID")}"
        if (selection.optString("agent").isNotEmpty()) agent = selection.getString("agent")
        // variant is always overwritten, with empty text when the selection has none.
        variant = selection.optString("variant")
    }

    private suspend fun hydrateSelection(activate: Boolean) {
        // The draft key changes with host, task or directory, so comparing it after the request
        // detects any switch.
        val requestDraft = draftKey
        val api = api ?: return
        val selection = selected?.let { mapOf("sessionID" to it.id) }.orEmpty()
        val value = api.obj("global/selection", query = query + selection)
        if (requestDraft != draftKey) return
        if (value.optJSONObject("selection") != null) applySelection(obj(value, "selection"))
        // Local choices are published when the server has no saved selection or when activating,
        // passing along the revision that came back.
        if (value.optJSONObject("selection") == null || activate) publishSelection(activate, obj(value, "selection").optLong("revision"))
        // Ready only if nothing changed during the request.
        if (requestDraft == draftKey) selectionReady = true
    }

    suspend fun publishSelection(activate: Boolean = true, revision: Long? = null) {
        if (directory.isBlank()) return
        val api = api ?: return
        val requestGeneration = generation
        // The body is built from current values before waiting on the lock, so later changes go in
        // their own publish.
        val body = json("directory" to directory, "agent" to agent, "variant" to variant, "activate" to activate)
        selected?.let { body.put("sessionID", it.id) }
        model?.let { body.put("model", json("providerID" to it.provider, "modelID" to it.model)) }
        if (revision != null) body.put("ifRevision", revision)
        selectionLock.withLock {
            // Skip when the connection was replaced while waiting for the lock.
            if (this.api !== api || requestGeneration != generation) return
            val value = obj(api.obj("global/selection", method = "PATCH", body = body), "selection")
            // The PATCH result is applied only if connection and generation are still the same.
            if (this.api === api && requestGeneration == generation) applySelection(value)
        }
    }

    /**
     * Variants belong to a model, so choosing a model clears the variant.
     */
    suspend fun chooseModel(id: String) { modelID = id; variant = ""; publishSelection() }
    suspend fun chooseVariant(value: String) { variant = value; publishSelection() }
    suspend fun chooseAgent(value: String) { agent = value; publishSelection() }

    suspend fun send() {
        val text = draft.trim()
        // "/remote" is handled locally: the draft is cleared, the computers page opens and nothing
        // is sent.
        if (text == "/remote") { setDraft(""); page = Page.Computers; return }
        if (text.isEmpty() || sending || !selectionReady || !online) return
        val api = this.api ?: return
        // Captured for staleness checks; without a selected task this draftKey is the
        // "host:new:directory" form.
        val draftKey = this.draftKey; val generation = this.generation; val query = this.query
        sending = true
        try {
            if (selected == null) {
                // The new task's title is the first 70 characters of the text.
                val body = json("title" to text.take(70), "agent" to agent)
                model?.let { body.put("model", json("providerID" to it.provider, "id" to it.model)) }
                val created = WorkTask.from(api.obj("session", "POST", query, body))
                if (this.api !== api || generation != this.generation) return
                // The new task is prepended and selected, and the text is copied to its draft key,
                // so it survives a failure after this point.
                tasks = listOf(created) + tasks; selected = created
                drafts[this.draftKey] = text
            }
            val task = selected ?: return
            val taskKey = this.draftKey
            publishSelection()
            if (this.api !== api || generation != this.generation) return
            // The same text resent to the same task keeps its message id
            val pendingKey = "${task.id}\n$agent\n$modelID\n$variant\n$text"
            // A retry with identical task, agent, model, variant and text reuses the message id;
            // any change gets a new one.
            if (pending?.first != pendingKey) pending = pendingKey to identifiers.next()
            // Agents tester and developer get their name as a command prefix unless the text is
            // already a slash command: tester with "run" sends "/tester run".
            val content = if (agent in listOf("tester", "developer") && !text.startsWith('/')) "/$agent $text" else text
            val body = json("messageID" to pending!!.second, "agent" to agent, "parts" to array(listOf(json("type" to "text", "text" to content))))
            model?.let { body.put("model", json("providerID" to it.provider, "modelID" to it.model)) }
            if (variant.isNotEmpty()) body.put("variant", variant)
            // "/review foo" gives command "review" with arguments "foo"; "/review" alone gives
            // empty arguments; unlisted, goal, tester and developer commands go through
            // prompt_async instead.
            val command = text.substringBefore(' ').removePrefix("/")
            if (text.startsWith('/') && command in commands && command !in listOf("goal", "tester", "developer")) {
                val commandBody = json("messageID" to pending!!.second, "command" to command, "arguments" to text.substringAfter(' ', ""), "agent" to agent)
                model?.let { commandBody.put("model", it.id) }
                api.obj("session/${task.id}/command", "POST", query, commandBody)
            } else {
                api.obj("session/${task.id}/prompt_async", "POST", query, body)
            }
            // A draft is cleared only while it still holds the sent text, so anything typed
            // meanwhile is kept; both the new-task key and the task key are checked.
            if (drafts[draftKey]?.trim() == text) drafts[draftKey] = ""
            if (drafts[taskKey]?.trim() == text) drafts[taskKey] = ""
            preferences.edit().putString("drafts", JSONObject(drafts.toMap()).toString()).apply()
            // Cleared only after a successful request, so a failed send keeps its message id for
            // the retry.
            pending = null
            error = null
            if (this.api !== api || generation != this.generation) return
            api.json("tui/select-session", "POST", query, json("sessionID" to task.id))
            loadMessages()
        } finally {
            // Runs on every path, including the early returns and failures.
            sending = false
        }
    }

    suspend fun stopTask() {
        val task = selected ?: return
        // With no connection nothing is aborted; refresh then returns at once.
        api?.json("session/${task.id}/abort", "POST", query)
        refresh()
    }

    // Replies to permission and question requests, back navigation and the event
    // stream with its retry loop.
    suspend fun permission(id: String, allow: Boolean) {
        // allow sends "once" and anything else sends "reject"; the request lists reload
        // afterwards.
        api?.json(
            "permission/$id/reply",
            method = "POST",
            query = query,
            body = json("reply" to if (allow) "once" else "reject")
        )
        loadRequests()
    }

    suspend fun answer(id: String, answers: List<List<String>>) {
        // Each inner list holds the chosen strings for one question, in question order.
        api?.json(
            "question/$id/reply",
            method = "POST",
            query = query,
            body = json(
                "answers" to array(
                    answers.map { answer -> array(answer) })
            )
        )
        loadRequests()
    }

    fun back() {
        page = when (page) {
            // Any page not listed returns to the conversation.
            Page.Tasks, Page.Computers -> Page.Computers
            Page.Conversation -> Page.Tasks
            else -> Page.Conversation
        }
    }

    internal fun startStream() {
        // At most one stream runs, and only between start and pause; it belongs to the client
        // present when it starts.
        if (!started || stream != null) return
        val current = api ?: return
        stream = viewModelScope.launch {
            var wait = 1L
            // Retry with a doubling delay, capped at 15 seconds, for as long as
            // this connection is still the current one.
            while (isActive && current === api) {
                try {
                    // Reload the state before listening for new events.
                    refresh()
                    // Each event reaches receive(), which handles every event type.
                    current.events().collect(StreamCollector(this@Workspace))
                    // A stream that ends normally resets the backoff; consecutive failures wait 1,
                    // 2, 4, 8, 15 and then 15 seconds.
                    wait = 1L
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // A failure marks the host offline and shows the message, which refresh clears
                    // again on recovery.
                    online = false
                    connectionError = error.message
                    this@Workspace.error = error.message
                }
                delay(wait * 1000)
                wait = minOf(wait * 2, 15L)
            }
        }
    }

    suspend fun receive(envelope: JSONObject) {
        val payload = envelope.obj("payload")
        val type = payload.optString("type")
        val properties = payload.obj("properties")
        // Server selection changes are followed only when marked active, on the task pages, when
        // they differ from the view and the draft is empty and nothing is sending; otherwise they
        // are only recorded through applySelection.
        if (type == "workspace.selection.updated") {
            val selection = properties.obj("selection")
            if (page in listOf(Page.Tasks, Page.Conversation) && properties.optBoolean("active")) {
                val sessionID = selection.optString("sessionID")
                if ((sessionID != (selected?.id ?: "") || selection.optString("directory") != directory) && draft.isEmpty() && !sending) {
                    // An empty session id opens a new task in that directory without publishing a
                    // selection back.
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
                        // If there is no client, the selection is still applied.
                        val client = api ?: run {
                            applySelection(selection)
                            return
                        }
                        // The session is fetched in the selection's directory, selected without
                        // announcing, then its model and agent applied.
                        val task = client.obj("session/$sessionID", query = mapOf("directory" to selection.optString("directory")))
                        select(WorkTask.from(task), false)
                        applySelection(selection)
                    }
                } else applySelection(selection)
            } else applySelection(selection)
            return
        }
        if (type == "tui.session.select") {
            val sessionID = properties.optString("sessionID")
            // Same guards as active selection updates, using the current directory for the fetch.
            if (page !in listOf(Page.Tasks, Page.Conversation) || sessionID.isEmpty() || sessionID == selected?.id || draft.isNotEmpty() || sending) return
            val client = api ?: return
            val task = client.obj("session/$sessionID", query = query)
            select(WorkTask.from(task), false)
            return
        }
        // Root task ids go to the completion tracker along with each event.
        val parentSessions = tasks.filter { it.parent.isBlank() }.mapTo(mutableSetOf()) { it.id }
        completion.receive(type, properties, parentSessions)?.let { (sessionID, status) ->
            val destination = if (notifications.remote) null else WorkDestination.parse(host?.id, sessionID)
            if (destination != null) {
                // Completed tasks fetch their last 100 messages, falling back to an empty list on
                // failure; CompletionEvents.ready decides whether to notify, while other statuses
                // notify at once.
                val messages = if (status != "completed") emptyList() else try {
                    val task = tasks.firstOrNull { it.id == sessionID }
                    api?.list("session/$sessionID/message", mapOf("limit" to "100", "directory" to (task?.directory ?: directory))) ?: emptyList()
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    emptyList()
                }
                if (status != "completed" || CompletionEvents.ready(messages)) {
                    // The notification id is the event id, else session id and current time.
                    notifications.show(payload.optString("id").ifBlank { "$sessionID:${System.currentTimeMillis()}" }, destination, status)
                }
            }
        }
        if (type == "session.status") statuses[properties.optString("sessionID")] = properties.obj("status").optString("type")
        if (type == "file.edited" || type == "file.watcher.updated") fileRevision++
        when (type) {
            "server.connected", "global.disposed", "server.instance.disposed", "provider.updated" -> {
                // These events force a full refresh; all but server.connected also clear
                // modelDirectory so models reload.
                if (type != "server.connected") modelDirectory = ""
                refresh()
            }
            else -> {
                // Message, permission, question and session events mark the view dirty; task list
                // changes also mark the list, which selects a full refresh over the lighter
                // reload.
                if (type.startsWith("message.") || type.startsWith("permission.") || type.startsWith("question.") || type.startsWith("session.")) {
                    snapshotDirty = true
                    if (type in listOf("session.created", "session.updated", "session.deleted", "session.status")) taskListDirty = true
                    // One job debounces reloads: each pass clears the flag, waits 100 ms and
                    // reloads, repeating while new events arrived, so five message events within
                    // 100 ms cause one reload.
                    if (snapshot == null) {
                        snapshot = viewModelScope.launch {
                            try {
                                while (snapshotDirty && isActive) {
                                    snapshotDirty = false
                                    delay(100)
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
                                // Cleared on every exit so the next event can start a new job.
                                snapshot = null
                            }
                        }
                    }
                }
            }
        }
    }

    fun useDebugConnection(value: String) = action {
        // Replaces the current connection the way connect does, without a relay or a computer.
        val client = WorkspaceApi(value.toHttpUrl(), httpClient())
        disconnect()
        api = client; page = Page.Tasks; selectedOnce = false
        useDebugConnection()
    }
}
