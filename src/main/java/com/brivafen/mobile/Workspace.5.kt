package com.brivafen.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class Workspace(application: Application) : AndroidViewModel(application) {
    private var api: WorkspaceApi? = null
    private var generation = 0
    private var messageLimit = 100
    private var commands = emptySet<String>()
    private var modelDirectory: String? = null

    suspend fun loadModels() {
        val api = api ?: return
        // Captured before any request so the result can be compared with the current directory
        // after the awaits.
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

        val refreshedModels = loadedModels.sortedWith(compareBy(Model::provider, Model::model))
        val config = api.obj("config", query = query)
        // The directory changed while loading; these results are stale.
        if (directory != this@Workspace.directory) return

        models = refreshedModels
        // Records which directory these models came from, so selection only reloads them when the
        // directory differs.
        modelDirectory = directory
        if (models.none { it.id == modelID }) {
            // Fallback order: the configured model, then the provider's default, then the first
            // sorted model, else an empty id.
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
        // An empty agent list keeps the previous agents.
        if (loadedAgents.isNotEmpty()) agents = loadedAgents

        commands = api.list("command", query = query).mapTo(mutableSetOf()) { it.optString("name") }
    }

    suspend fun select(
        task: WorkTask,
        announce: Boolean = true,
    ) {
        // Reselecting the current task only shows the conversation. Nothing is reloaded.
        if (selected?.id == task.id) {
            page = Page.Conversation
            return
        }
        // Each selection takes a new token. Any await below rechecks it, so a later select or
        // newTask makes this run drop its remaining work.
        val token = ++generation
        selected = task
        directory = task.directory
        messages = emptyList()
        permissions = emptyList()
        questions = emptyList()
        messageLimit = 100
        selectionReady = false
        page = Page.Conversation
        if (modelDirectory != directory) loadModels()
        // Another selection started meanwhile.
        if (token != generation) return
        hydrateSelection(activate = announce)
        loadMessages()
        loadRequests()
        val api = api
        // Rechecked because loading messages and requests suspends, so another selection may have
        // started since the last check.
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
        val session = api.obj("session/$id", query = query) ?: return
        select(WorkTask.from(session))
    }

    suspend fun newTask(folder: String = this.directory) {
        // Bumping the token makes any select still in progress stop before applying or announcing
        // its results.
        generation++
        selected = null
        this.directory = folder
        messages = emptyList()
        permissions = emptyList()
        questions = emptyList()
        selectionReady = false
        page = Page.Conversation
        if (modelDirectory != this.directory) loadModels()
        hydrateSelection(activate = true)
    }
}
