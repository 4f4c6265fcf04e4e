package com.brivafen.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Replies to permission and question requests, back navigation and the event
// stream with its retry loop.
// Members used here and declared elsewhere in the class:
//   var page: Page
//   val query: Map<String, String>
//   var online: Boolean
//   var error: String?
//   var session: JSONObject?
//   suspend fun refresh()
//   suspend fun loadRequests()
//   suspend fun refreshConversation()
class Workspace(application: Application) : AndroidViewModel(application) {
    private var api: WorkspaceApi? = null
    private var stream: Job? = null
    private var started = false
    private var connectionError: String? = null

    suspend fun permission(id: String, allow: Boolean) {
        // With no api, no request is sent, but the requests are still reloaded.
        api?.json(
            "permission/$id/reply",
            method = "POST",
            query = query,
            body = json("reply" to if (allow) "once" else "reject")
        )
        loadRequests()
    }

    suspend fun answer(id: String, answers: List<List<String>>) {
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
            Page.Tasks, Page.Computers -> Page.Computers
            Page.Conversation -> Page.Tasks
            else -> Page.Conversation
        }
    }

    internal fun startStream() {
        // Does nothing before the stream is started, and while a stream job is already held, so
        // only one loop runs.
        if (!started || stream != null) return
        // The loop keeps this instance and stops once api points to another one.
        val current = api ?: return
        stream = viewModelScope.launch {
            var wait = 1L
            // Retry with a doubling delay, capped at 15 seconds, for as long as
            // this connection is still the current one.
            while (isActive && current === api) {
                try {
                    // Reload the state before listening for new events.
                    refresh()
                    current.events().collect { _ ->
                        // Load the pending requests and the transcript on each event.
                        loadRequests()
                        if (session != null) refreshConversation()
                    }
                    // Reached only when the event flow ends without an error, so the next wait is
                    // one second.
                    wait = 1L
                } catch (error: CancellationException) {
                    // Rethrown so that cancelling the job ends the loop and is not recorded as a
                    // connection error.
                    throw error
                } catch (error: Exception) {
                    online = false
                    connectionError = error.message
                    this@Workspace.error = error.message
                }
                delay(wait * 1000)
                // After repeated failures the waits run 1, 2, 4, 8, 15, 15 seconds.
                wait = minOf(wait * 2, 15L)
            }
        }
    }
}
