package com.brivafen.mobile

import android.app.Application
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class Workspace(
    application: Application,
    private val account: Account,
    private val notifications: WorkNotifications,
    private val completion: CompletionEvents,
    private val statuses: SnapshotStateMap<String, String>,
) : AndroidViewModel(application) {
    private var accountRefresh: Job? = null
    private var api: WorkspaceApi? = null
    private var generation = 0
    private var notificationTarget: WorkDestination? = null
    private var pending: Pair<String, String>? = null
    private var resumed = false
    private var selectedOnce = false
    private var snapshot: Job? = null
    private var started = false
    private var stream: Job? = null
    private var modelDirectory = ""

    val query: Map<String, String> get() = mapOf("directory" to directory)

    fun action(block: suspend () -> Unit): Job = viewModelScope.launch {
        // Cancellation is rethrown so a cancelled job stops instead of surfacing as an error
        // message.
        try { block() } catch (failure: CancellationException) { throw failure } catch (failure: Exception) { error = failure.message }
    }

    fun start() {
        started = true
        if (notifications.enabled && accountID.isNotBlank()) action { syncNotifications() }
        if (api != null) startStream()
        // The null check keeps one poll loop; pause cancels and clears it so the next start
        // launches a fresh one.
        if (accountRefresh == null) {
            // Poll the host list every 15 seconds while the computers page is showing.
            accountRefresh = viewModelScope.launch { while (isActive) { if (page == Page.Computers) refreshComputers(); delay(15_000) } }
        }
    }

    fun pause() {
        started = false; stream?.cancel(); stream = null
        accountRefresh?.cancel(); accountRefresh = null; snapshot?.cancel(); snapshot = null
    }

    suspend fun refreshComputers() {
        try {
            val result = account.request("hosts")
            val accountID = result.obj("account").optString("id")
            // A different account signed in, so all state from the previous host is dropped first.
            if (this.accountID.isNotEmpty() && this.accountID != accountID) disconnect()
            this.accountID = accountID; email = result.obj("account").optString("email")
            authenticated = true
            hosts = result.items("hosts").map(Computer::from).sortedByDescending { it.online }
            error = null
            // The target is cleared before opening so it is handled only once.
            notificationTarget?.let { notificationTarget = null; openNotification(it) }
            // Reconnect once to the last used host if it is online and no pairing is in progress.
            if (!resumed && !showPairing && pairCode.isBlank()) {
                // Set before connecting, so a failed resume is not retried on later polls.
                resumed = true
                hosts.firstOrNull { it.id == account.lastHost && it.online }?.let { connect(it) }
            }
        } catch (failure: CancellationException) { throw failure } catch (failure: ApiFailure) {
            // A 401 means signed out: clear hosts rather than show an error.
            if (failure.status == 401) { authenticated = false; hosts = emptyList() }
            else error = failure.message
        } catch (failure: Exception) { error = failure.message }
        loading = false
    }

    suspend fun connect(computer: Computer) {
        // Overlapping connect calls are ignored; finally resets the flag even when connecting
        // throws.
        if (connecting) return
        connecting = true
        try {
            val client = account.connect(computer, accountID)
            // Tearing down only after the new client exists keeps the current host if connecting
            // fails.
            disconnect()
            host = computer; api = client; page = Page.Tasks
            selectedOnce = false; loading = true; refresh(); startStream()
            if (notifications.enabled) syncNotifications()
        } finally { connecting = false; loading = false }
    }

    fun disconnect() {
        completion.clear(); stream?.cancel(); stream = null
        snapshot?.cancel(); snapshot = null
        api = null; host = null; selected = null
        messages = emptyList(); statuses.clear(); activity = emptyList()
        tasks = emptyList(); projects = emptyList()
        directory = ""; home = ""; models = emptyList()
        modelDirectory = ""; selectionReady = false; online = false
        page = Page.Computers; pending = null; generation++
    }

}
