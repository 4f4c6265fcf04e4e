/*
 * Requests reach handle, which splits the path and routes on method and path while holding this
 * object's lock; tasks, pending permission and question requests, and selections live in memory.
 * Each change goes through publish, which sends a payload envelope to every open global/event
 * stream and drops any stream whose event call returns false. A prompt records the user message
 * and marks the task busy. Unless replies are held, it also schedules finish on one daemon timer
 * thread, which appends the assistant message and sets the task idle again. File routes act on the
 * disk, and terminal routes act on HostTerminal shells.
 */
package com.brivafen.mobile

// Stands in for the coding-agent server on a person's computer (through the relay's tunnel, or at the root of the
// debug port): tasks, messages, selection and requests in memory; files and terminals on the real disk and shell.
// No model runs: a prompt is answered with a reply that quotes what was received.

import com.brivafen.mobile.StandInServer.Call
import com.brivafen.mobile.StandInServer.EventStream
import com.brivafen.mobile.StandInServer.Reply
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class AgentHost(val id: String, @Volatile var name: String, @Volatile var online: Boolean, val home: File) : AutoCloseable {
    class ModelSpec(val id: String, val name: String, val variants: List<String> = emptyList())
    class Provider(val id: String, val name: String, val models: List<ModelSpec>, val connected: Boolean = true)
    class Agent(val name: String, val mode: String = "primary", val hidden: Boolean = false)

    /** A session: [info] as the app reads it, its messages ({info, parts}) in order. */
    class Task(val info: JSONObject) {
        val id: String get() = info.getString("id")
        val messages = CopyOnWriteArrayList<JSONObject>()
        var busy = false; internal set
        internal var reply: String? = null // the answer the running prompt will give
    }

    // This computer's settings (its configuration on disk, for the real server); tests may change them.
    @Volatile var providers = listOf(Provider("local", "Local", listOf(ModelSpec("echo", "Echo", listOf("low", "high")), ModelSpec("quote", "Quote"))))
    @Volatile var configModel = "local/echo"
    @Volatile var agents = listOf(Agent("build"), Agent("plan"), Agent("general", "subagent"))
    @Volatile var commands = listOf("review")

    /** When true a prompt stays busy until [finish] (or an abort); else it is answered after [replyDelayMs]. */
    @Volatile var holdReplies = false
    @Volatile var replyDelayMs = 300L

    val tasks = ConcurrentHashMap<String, Task>()
    val permissions = CopyOnWriteArrayList<JSONObject>()
    val questions = CopyOnWriteArrayList<JSONObject>()
    /** Request id → the reply given ("once"/"reject" for a permission, the answers array for a question). */
    val replies = ConcurrentHashMap<String, Any>()

    private val terminals = Collections.synchronizedMap(LinkedHashMap<String, HostTerminal>())
    private val streams = CopyOnWriteArrayList<EventStream>()
    val terminalCount: Int get() = terminals.size
    /** How many clients listen on global/event. */
    val listeners: Int get() = streams.count { it.open }
    private val selections = HashMap<String, JSONObject>() // "directory\nsessionID" → selection
    private var active: JSONObject? = null
    private var revision = 0L
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "agent $id").apply { isDaemon = true } }

    /** A new task (session) in [directory]; the app's POST session comes here too. */
    @Synchronized fun addSession(title: String, directory: String = home.path, parentID: String? = null): Task {
        val now = System.currentTimeMillis()
        val task = Task(jsonOf("id" to newId("ses"), "title" to title, "directory" to directory, "time" to mapOf("created" to now, "updated" to now)))
        parentID?.let { task.info.put("parentID", it) }
        tasks[task.id] = task
        publish("session.created", jsonOf("info" to task.info))
        return task
    }

    /** Answers a busy task's prompt now (busy → reply → idle). */
    @Synchronized fun finish(sessionID: String) {
        val task = tasks[sessionID] ?: return
        val text = task.reply ?: return
        answer(task, text, null)
    }

    @Synchronized fun askPermission(sessionID: String, permission: String = "bash", patterns: List<String> = listOf("*")) = ask(permissions, "permission",
        jsonOf("id" to newId("per"), "sessionID" to sessionID, "permission" to permission, "patterns" to patterns, "metadata" to emptyMap<String, Any>()))

    @Synchronized fun askQuestion(sessionID: String, question: String, options: List<String>, header: String = "", multiple: Boolean = false) = ask(questions, "question",
        jsonOf("id" to newId("que"), "sessionID" to sessionID, "questions" to listOf(mapOf("question" to question, "header" to header,
            "options" to options.map { mapOf("label" to it) }, "multiple" to multiple))))

    /** One event to every open global/event stream, as {payload:{type, properties}}. */
    @Synchronized fun publish(type: String, properties: JSONObject) {
        val data = envelope(type, properties)
        streams.removeIf { !it.event(data) }
    }

    fun handle(call: Call, path: String): Reply = synchronized(this) {
        val s = path.trim('/').split('/')
        val p = s.joinToString("/")
        val q = call.params
        val get = call.method == "GET"
        when {
            get && p == "global/event" -> Reply(stream = ::listen)
            get && p == "experimental/session" -> list(tasks.values.filter { q["roots"] != "true" || !it.info.has("parentID") }
                .sortedByDescending { it.info.getJSONObject("time").getLong("updated") }.take(q["limit"]?.toIntOrNull() ?: Int.MAX_VALUE).map { it.info })
            get && p == "global/activity" -> list(tasks.values.filter { it.busy }.map {
                val root = root(it)
                mapOf("sessionID" to it.id, "rootSessionID" to root.id, "rootTitle" to root.info.optString("title"),
                    "directory" to it.info.optString("directory"), "status" to mapOf("type" to "busy"))
            })
            get && p == "project" -> list(tasks.values.map { it.info.optString("directory") }.distinct().map { mapOf("worktree" to it) })
            get && p == "path" -> reply("home" to home.path, "directory" to (q["directory"]?.let(home::resolve)?.normalize() ?: home).path)
            get && p == "global/selection" -> jsonReply(q["directory"]?.let { selections["$it\n${q["sessionID"].orEmpty()}"] }?.let { jsonOf("selection" to it) }
                ?: JSONObject().apply { if (q["directory"] == null) active?.let { put("active", it) } })
            call.method == "PATCH" && p == "global/selection" -> select(call.json())
            get && p == "session/status" -> jsonReply(JSONObject(tasks.values.filter { it.busy }.associate { it.id to mapOf("type" to "busy") }))
            call.method == "POST" && p == "session" -> jsonReply(addSession(call.json().optString("title").ifBlank { "New task" }, q["directory"] ?: home.path).info)
            s[0] == "session" && s.size in 2..3 -> tasks[s[1]]?.let { session(call, it, s.getOrNull(2)) } ?: failureReply(404, "No task ${s[1]}.")
            get && p == "provider" -> reply(
                "all" to providers.map { provider -> mapOf("id" to provider.id, "name" to provider.name, "models" to provider.models.associate {
                    it.id to mapOf("id" to it.id, "name" to it.name, "variants" to it.variants.associateWith { emptyMap<String, Any>() })
                }) },
                "connected" to providers.filter { it.connected }.map { it.id },
                "default" to providers.filter { it.models.isNotEmpty() }.associate { it.id to it.models.first().id })
            get && p == "config" -> reply("model" to configModel)
            get && p == "agent" -> list(agents.map { mapOf("name" to it.name, "mode" to it.mode, "hidden" to it.hidden) })
            get && p == "command" -> list(commands.map { mapOf("name" to it) })
            get && p == "permission" -> list(permissions)
            get && p == "question" -> list(questions)
            call.method == "POST" && s.size == 3 && s[2] == "reply" && s[0] in listOf("permission", "question") -> answerRequest(s[0], s[1], call.json())
            call.method == "POST" && p == "tui/select-session" -> { publish("tui.session.select", jsonOf("sessionID" to call.json().optString("sessionID"))); jsonReply(true) }
            s[0] == "api" && s.getOrNull(1) == "fs" && s.size == 3 -> files(call, s[2])
            s[0] == "api" && s.getOrNull(1) == "pty" && s.size <= 3 -> terminal(call, s.getOrNull(2))
            else -> failureReply(404, "No route ${call.method} /$p.")
        }
    }

    /** The terminal's WebSocket (api/pty/{id}/connect?cursor=n). */
    fun socket(call: Call, path: String): StandInServer.WsHandlers? {
        val id = Regex("^/api/pty/([^/]+)/connect$").find(path)?.groupValues?.get(1) ?: return null
        return terminals[id]?.handlers(call.params["cursor"]?.toLongOrNull() ?: 0)
    }

    @Synchronized private fun listen(stream: EventStream) {
        if (stream.event(envelope("server.connected", JSONObject()))) streams += stream
    }

    private fun root(task: Task): Task = tasks[task.info.optString("parentID")]?.let(::root) ?: task

    private fun session(call: Call, task: Task, action: String?): Reply {
        val body = call.json()
        return when ("${call.method} ${action ?: "info"}") {
            "GET info" -> jsonReply(task.info)
            "GET message" -> list(task.messages.takeLast(call.params["limit"]?.toIntOrNull() ?: Int.MAX_VALUE))
            "POST prompt_async" -> {
                val parts = body.optJSONArray("parts") ?: JSONArray()
                val text = (0 until parts.length()).map { parts.getJSONObject(it) }.filter { it.optString("type") == "text" }.joinToString("\n") { it.optString("text") }
                prompt(task, body, parts, "> " + text.lines().joinToString("\n> "))
            }
            "POST command" -> {
                val (command, arguments) = body.optString("command") to body.optString("arguments")
                prompt(task, body, JSONArray().put(jsonOf("type" to "text", "text" to "/$command $arguments".trim())),
                    "Ran /$command" + if (arguments.isBlank()) "." else " with: $arguments")
            }
            "POST abort" -> {
                if (task.busy) answer(task, null, jsonOf("name" to "MessageAbortedError", "data" to mapOf("message" to "The task was stopped.")))
                jsonReply(true)
            }
            else -> failureReply(404, "No route.")
        }
    }

    // Keeps the user message under the app's messageID, goes busy, and schedules the answer.
    private fun prompt(task: Task, body: JSONObject, parts: JSONArray, quote: String): Reply {
        // the model comes as {providerID, modelID}, {providerID, id} (new task) or "provider/model" (command)
        val model = when (val m = body.opt("model")) {
            is JSONObject -> "${m.optString("providerID")}/${m.optString("modelID", m.optString("id"))}"
            is String -> m
            else -> configModel
        }
        val variant = body.optString("variant").let { if (it.isEmpty()) "" else " ($it)" }
        task.reply = listOfNotNull(task.reply, "$quote\n\nReceived by the ${body.optString("agent")} agent with $model$variant.").joinToString("\n\n")
        if (!task.busy) status(task, true)
        keep(task, body.optString("messageID").ifBlank { newId("msg") }, "user", (0 until parts.length()).map(parts::getJSONObject))
        if (!holdReplies) timer.schedule({ finish(task.id) }, replyDelayMs, TimeUnit.MILLISECONDS)
        return Reply(204)
    }

    // The assistant message (a text, or an error and no parts), then idle.
    private fun answer(task: Task, text: String?, error: JSONObject?) {
        task.reply = null
        keep(task, newId("msg"), "assistant", listOfNotNull(text?.let { jsonOf("type" to "text", "text" to it) }), error)
        error?.let { publish("session.error", jsonOf("sessionID" to task.id, "error" to it)) }
        status(task, false)
    }

    // Keeps a message (a resend with the same id replaces it) and announces it with its parts.
    private fun keep(task: Task, id: String, role: String, parts: List<JSONObject>, error: JSONObject? = null) {
        val now = System.currentTimeMillis()
        val time = if (role == "user") mapOf("created" to now) else mapOf("created" to now, "completed" to now)
        val info = jsonOf("id" to id, "sessionID" to task.id, "role" to role, "time" to time).apply { error?.let { put("error", it) } }
        parts.forEach { it.put("id", newId("prt")).put("messageID", id).put("sessionID", task.id) }
        task.messages.removeAll { it.getJSONObject("info").getString("id") == id }
        task.messages += jsonOf("info" to info, "parts" to parts)
        task.info.getJSONObject("time").put("updated", now)
        publish("message.updated", jsonOf("info" to info))
        parts.forEach { publish("message.part.updated", jsonOf("part" to it)) }
    }

    private fun status(task: Task, busy: Boolean) {
        task.busy = busy
        publish("session.status", jsonOf("sessionID" to task.id, "status" to mapOf("type" to if (busy) "busy" else "idle")))
    }

    // PATCH global/selection: a stale ifRevision changes nothing and gets the current selection back;
    // each accepted change gets the next revision.
    private fun select(body: JSONObject): Reply {
        val key = "${body.optString("directory")}\n${body.optString("sessionID")}"
        val current = selections[key]
        if (current != null && body.has("ifRevision") && body.optLong("ifRevision") != current.optLong("revision"))
            return reply("selection" to current)
        val selection = jsonOf("directory" to body.optString("directory"), "agent" to body.optString("agent"), "variant" to body.optString("variant"), "revision" to ++revision)
        body.optString("sessionID").takeIf { it.isNotEmpty() }?.let { selection.put("sessionID", it) }
        (body.optJSONObject("model") ?: current?.optJSONObject("model"))?.let { selection.put("model", it) }
        selections[key] = selection
        if (body.optBoolean("activate")) active = selection
        publish("workspace.selection.updated", jsonOf("selection" to selection, "active" to body.optBoolean("activate")))
        return reply("selection" to selection)
    }

    private fun ask(list: MutableList<JSONObject>, kind: String, request: JSONObject): String {
        list += request
        publish("$kind.asked", request)
        return request.getString("id")
    }

    private fun answerRequest(kind: String, id: String, body: JSONObject): Reply {
        val list = if (kind == "permission") permissions else questions
        val request = list.firstOrNull { it.optString("id") == id } ?: return failureReply(404, "No $kind $id.")
        list.remove(request)
        val field = if (kind == "permission") "reply" else "answers"
        replies[id] = body.opt(field) ?: ""
        publish("$kind.replied", jsonOf("sessionID" to request.optString("sessionID"), "requestID" to id, field to body.opt(field)))
        return jsonReply(true)
    }

    // api/fs/*: paths relative to location[directory]; a write must name the SHA-256 of the bytes it replaces.
    private fun files(call: Call, op: String): Reply {
        val base = File(call.params["location[directory]"] ?: home.path)
        val body = call.json()
        val file = File(base, call.params["path"] ?: body.optString("path", ".")).normalize()
        return when ("${call.method} $op") {
            "GET list" -> reply("data" to (file.listFiles() ?: return failureReply(404, "No folder ${file.path}."))
                .sortedBy { it.name }.map { mapOf("path" to it.name, "type" to if (it.isDirectory) "directory" else "file") })
            "GET read" -> if (file.isFile) Reply(bytes = file.readBytes(), type = "application/octet-stream") else failureReply(404, "No file ${file.path}.")
            "PUT write" -> {
                if (body.optString("expected") != (if (file.isFile) sha256(file.readBytes()) else "")) return failureReply(409, "The file changed on the computer.")
                val bytes = body.optString("content").toByteArray()
                file.writeBytes(bytes)
                publish("file.edited", jsonOf("file" to file.path))
                reply("data" to mapOf("digest" to sha256(bytes)))
            }
            "POST directory" -> {
                val folder = File(base, body.optString("name").trim())
                if (folder.exists()) failureReply(409, "${folder.name} already exists.")
                else if (!folder.mkdir()) failureReply(400, "Couldn't create ${folder.name}.")
                else reply("data" to mapOf("path" to folder.path, "type" to "directory"))
            }
            else -> failureReply(404, "No route.")
        }
    }

    // api/pty (GET list, POST create) and api/pty/{id} (PUT size, DELETE).
    private fun terminal(call: Call, id: String?): Reply {
        val body = call.json()
        if (id == null && call.method == "POST") {
            val cwd = File(body.optString("cwd").ifBlank { call.params["location[directory]"] ?: home.path }).takeIf { it.isDirectory } ?: home
            val created = HostTerminal(newId("pty"), body.optString("title").ifBlank { "Terminal" }, cwd)
            terminals[created.id] = created
            return reply("data" to created.json())
        }
        if (id == null) return reply("data" to synchronized(terminals) { terminals.values.map { it.json() } })
        val terminal = terminals[id] ?: return failureReply(404, "No terminal $id.")
        when (call.method) {
            "PUT" -> body.optJSONObject("size")?.let { terminal.resize(it.optInt("cols", 80), it.optInt("rows", 24)) }
            "DELETE" -> { terminals.remove(id); terminal.close() }
        }
        return reply("data" to terminal.json())
    }

    override fun close() {
        timer.shutdownNow()
        synchronized(terminals) { terminals.values.toList() }.forEach { it.close() }
        streams.forEach { it.close() }
    }

    private companion object {
        // time-ordered ids, e.g. "ses_" + 26 hex digits
        fun newId(prefix: String) = "${prefix}_%012x".format(System.currentTimeMillis()) + randomHex(7)
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        fun reply(vararg fields: Pair<String, Any?>) = jsonReply(jsonOf(*fields))
        fun list(items: List<Any>) = jsonReply(JSONArray(items))
        fun envelope(type: String, properties: JSONObject) = jsonOf("payload" to jsonOf("type" to type, "properties" to properties)).toString()
    }
}
