package com.brivafen.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class Workspace(application: Application) : AndroidViewModel(application) {

    private var api: WorkspaceApi? = null
    private var generation = 0
    private val selectionLock = Mutex()
    private var taskLimit = 200
    private var messageLimit = 100
    private val revisions = mutableMapOf<String, Long>()

    suspend fun useFolder(folder: String) {
        val api = api ?: return
        val resolved = api.obj("path", params = mapOf("directory" to folder)) ?: return
        val path = resolved.optString("directory") ?: return
        // An empty directory throws IllegalArgumentException.
        require(path.isNotEmpty())
        newTask(path)
    }

    suspend fun loadMessages() {
        val task = selected ?: return
        val api = api ?: return
        val data = api.list("session/${task.id}/message", mapOf("directory" to task.directory, "limit" to "$messageLimit")) ?: return
        // The selected task may have changed during the request. Stale results are dropped.
        if (selected?.id == task.id) {
            messages = data.map { Message.from(it) }
            // A full page means more may exist. For example, a limit of 100 with 100 messages
            // returned sets hasOlder.
            hasOlder = messages.size == messageLimit
        }
    }

    suspend fun loadRequests() {
        val task = selected ?: return
        val scope = teamMembers + task.id
        val p = (api ?: return).list("permission", query) ?: return
        val q = (api ?: return).list("question", query) ?: return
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
        val identity = "${selection.optString("directory")}\n${selection.optString("sessionID")}"
        val revision = selection.optLong("revision")
        val current = revisions[identity] ?: 0L
        // An equal revision is still applied and only a strictly older one is dropped. A missing
        // revision reads as 0, so it passes until a higher one is stored.
        if (revision < current) return
        revisions[identity] = revision
        // The revision is recorded even for another directory or session. Only a match with the
        // current directory and selected task changes model, agent or variant.
        if (selection.optString("directory") != directory || selection.optString("sessionID") != (selected?.id ?: "")) return
        val model = obj(selection, "model")
        if (model.optString("providerID").isNotEmpty()) modelID = "${model.getString("providerID")}/${model.getString("modelID")}"
        if (selection.optString("agent").isNotEmpty()) agent = selection.getString("agent")
        variant = selection.optString("variant")
    }

    private suspend fun hydrateSelection(activate: Boolean) {
        val requestDraft = draftKey
        val api = api ?: return
        val selection = selected?.let { mapOf("sessionID" to it.id) }.orEmpty()
        val value = api.obj("global/selection", params = query + selection) ?: return
        // The draft changed while the request was pending, so the result is dropped and
        // selectionReady stays unset.
        if (requestDraft != draftKey) return
        if (value.optJSONObject("selection") != null) applySelection(obj(value, "selection"))
        // Publishes when the server has no selection, or on activation. The server's revision is
        // sent as ifRevision.
        if (value.optJSONObject("selection") == null || activate) publishSelection(activate, obj(value, "selection").optLong("revision"))
        if (requestDraft == draftKey) selectionReady = true
    }

    suspend fun publishSelection(activate: Boolean = true, revision: Long? = null) {
        if (directory.isBlank()) return
        val api = api ?: return
        val requestGeneration = generation
        val body = json("directory" to directory, "agent" to agent, "variant" to variant, "activate" to activate)
        selected?.let { body.put("sessionID", it.id) }
        model?.let { body.put("model", json("providerID" to it.provider, "modelID" to it.model)) }
        if (revision != null) body.put("ifRevision", revision)
        selectionLock.withLock {
            // Skip when the connection was replaced while waiting for the lock.
            if (this.api !== api || requestGeneration != generation) return
            val value = obj(api.obj("global/selection", method = "PATCH", body = body), "selection")
            // Checked again after the PATCH returns, because the connection or generation may have
            // changed during the request.
            if (this.api === api && requestGeneration == generation) applySelection(value)
        }
    }

    suspend fun chooseModel(id: String) { modelID = id; variant = ""; publishSelection() }
    suspend fun chooseVariant(value: String) { variant = value; publishSelection() }
    suspend fun chooseAgent(value: String) { agent = value; publishSelection() }
}
