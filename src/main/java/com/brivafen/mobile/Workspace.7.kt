package com.brivafen.mobile

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import org.json.JSONObject

class Workspace(application: Application) : AndroidViewModel(application) {
    private val preferences: SharedPreferences = SongStore.preferences(application)
    private var api: WorkspaceApi? = null
    private var generation = 0
    private var pending: Pair<String, String>? = null
    private val drafts = SnapshotStateMap<String, String>()
    private val identifiers = MessageIdentifier()
    private var commands: Set<String> = emptySet()

    suspend fun send() {
        val text = draft.trim()
        if (text == "/remote") { draft = ""; page = Page.Computers; return }
        if (text.isEmpty() || sending || !selectionReady || !online) return
        val api = this.api ?: return
        // Captured before the first suspension, so later checks can detect a server switch or
        // generation change made while a request was in flight.
        val draftKey = this.draftKey; val generation = this.generation; val query = this.query
        sending = true
        try {
            if (selected == null) {
                val body = json("title" to text.take(70), "agent" to agent)
                model?.let { body.put("model", json("providerID" to it.provider, "id" to it.model)) }
                val created = WorkTask.from(api.obj("session", "POST", query, body))
                // Drops the created task if the workspace changed meanwhile, so it never lands in
                // another server's task list.
                if (this.api !== api || generation != this.generation) return
                tasks = listOf(created) + tasks; selected = created
                drafts[this.draftKey] = text
            }
            val task = selected ?: return
            val taskKey = this.draftKey
            publishSelection()
            if (this.api !== api || generation != this.generation) return
            // The same text resent to the same task keeps its message id
            val pendingKey = "${task.id}\n$agent\n$modelID\n$variant\n$text"
            if (pending?.first != pendingKey) pending = pendingKey to identifiers.next()
            val content = if (agent in listOf("tester", "developer") && !text.startsWith('/')) "/$agent $text" else text
            val body = json("messageID" to pending!!.second, "agent" to agent, "parts" to array(listOf(json("type" to "text", "text" to content))))
            model?.let { body.put("model", json("providerID" to it.provider, "modelID" to it.model)) }
            if (variant.isNotEmpty()) body.put("variant", variant)
            val command = text.substringBefore(' ').removePrefix("/")
            // These go through prompt_async even when listed as commands.
            if (text.startsWith('/') && command in commands && command !in listOf("goal", "tester", "developer")) {
                val commandBody = json("messageID" to pending!!.second, "command" to command, "arguments" to text.substringAfter(' ', ""), "agent" to agent)
                model?.let { commandBody.put("model", it.id) }
                api.obj("session/${task.id}/command", "POST", query, commandBody)
            } else {
                api.obj("session/${task.id}/prompt_async", "POST", query, body)
            }
            // Only a draft still equal to the sent text is cleared, so text typed during the send
            // survives. Both keys are checked because creating a task copies the draft to the new
            // task's key.
            if (drafts[draftKey]?.trim() == text) drafts[draftKey] = ""
            if (drafts[taskKey]?.trim() == text) drafts[taskKey] = ""
            preferences.edit().putString("drafts", JSONObject(drafts.toMap()).toString()).apply()
            // Reached only after the post succeeds; on an exception the id is kept, so a retry
            // reuses it.
            pending = null
            error = null
            if (this.api !== api || generation != this.generation) return
            api.json("tui/select-session", "POST", query, json("sessionID" to task.id))
            loadMessages()
        } finally {
            // Runs on every early return and exception, so sending never stays true.
            sending = false
        }
    }

    suspend fun stopTask() {
        val task = selected ?: return
        api?.json("session/${task.id}/abort", "POST", query)
        refresh()
    }
}
