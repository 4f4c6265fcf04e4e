/*
 * Keeps one shared terminal session on a workspace server. It lists the running PTYs, creates a
 * PTY when none are running, and streams its output over a WebSocket that reconnects with backoff.
 * Output goes to the output callback, or into a bounded buffer that the caller empties with drain.
 * The stop method bumps an epoch counter that every listener and callback compares against, so
 * frames and retries from a replaced attach are dropped. A connection counts as live only after
 * the server's cursor frame arrives, and writes and resizes wait for that.
 */
package com.brivafen.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class RemoteTerminal(
    private val api: WorkspaceApi,
    private val directory: String,
    internal val scope: CoroutineScope,
) {
    var terminals by mutableStateOf<List<JSONObject>>(emptyList())
    var selected by mutableStateOf("")
    var connected by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    private val buffer = ByteArrayOutputStream()
    private val query get() = mapOf("location[directory]" to directory)
    private var listener: Job? = null
    private var resizeJob: Job? = null
    private var socket: WebSocket? = null
    private var columns = 80
    private var rows = 24
    /**
     * Passed to api.socket on each connect. It grows by each text frame's length in chars and is
     * replaced whenever the server sends its own cursor.
     */
    private var cursor = 0L
    /**
     * Captured by each attach; any later stop makes that attach's loop and callbacks stale.
     */
    private var epoch = 0

    var reset: (() -> Unit)? = null
    var output: ((ByteArray) -> Unit)? = null

    suspend fun start() {
        // Cancellation and non-Exception throwables are rethrown; other failures only set error.
        runCatching {
            terminals = api.obj("api/pty", query = query).items("data").filter { it.optString("status") == "running" }
            if (terminals.isEmpty()) create() else attach(terminals.first().getString("id"))
        }.onFailure { if (it !is Exception || it is CancellationException) throw it; error = it.message }
    }

    suspend fun create() {
        val body = json("title" to "Shared terminal", "cwd" to directory)
        val created = api.obj("api/pty", "POST", query, body).obj("data")
        terminals = terminals + created
        attach(created.getString("id"))
    }

    fun attach(id: String) {
        if (id.isBlank()) return
        // Stop bumps the epoch before it is captured below, so the previous listener's checks fail
        // from now on.
        stop()
        selected = id
        cursor = 0
        buffer.reset()
        // Lets the renderer clear, since the cursor restarts at zero for the new terminal.
        reset?.invoke()
        val current = epoch
        listener = scope.launch {
            var attempt = 0
            while (isActive && current == epoch) {
                val opened = CompletableDeferred<Unit>()
                runCatching {
                    socket = api.socket("api/pty/$id/connect", cursor, object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            // A socket that opens after a later stop is cancelled at once.
                            if (current != epoch) {
                                webSocket.cancel()
                            }
                        }
                        override fun onMessage(ws: WebSocket, text: String) {
                            scope.launch {
                                // Frames from a replaced connection are ignored.
                                if (current != epoch) return@launch
                                cursor += text.length
                                val bytes = text.toByteArray(Charsets.UTF_8)
                                val sink = output
                                if (sink != null) sink(bytes) else {
                                    // Keep the backlog bounded while no renderer is attached.
                                    if (buffer.size() + bytes.size > 1_000_000) buffer.reset()
                                    buffer.write(bytes)
                                }
                            }
                        }
                        override fun onMessage(ws: WebSocket, bytes: ByteString) {
                            scope.launch {
                                // A binary frame starting with 0 carries the server's cursor as JSON.
                                if (current == epoch && bytes.size >= 2 && bytes[0] == 0.toByte()) {
                                    val info = runCatching { JSONObject(bytes.substring(1).utf8()) }.getOrNull() ?: return@launch
                                    if (info.optLong("cursor", -1) < 0) return@launch
                                    cursor = info.getLong("cursor")
                                    connected = true
                                    error = null
                                    // Sends the stored size again after every connect, because
                                    // resize skipped it while disconnected.
                                    resize(columns, rows)
                                }
                            }
                        }
                        override fun onFailure(ws: WebSocket, t: Throwable, r: Response?) { opened.complete(Unit) }
                        override fun onClosed(ws: WebSocket, code: Int, reason: String) { opened.complete(Unit) }
                    })
                }.onFailure {
                    error = it.message
                    opened.complete(Unit)
                }
                // Gives the socket 8 s to come up; once the server's cursor has arrived it is kept
                // until it closes or fails, then torn down and retried.
                if (withTimeoutOrNull(8000) { opened.await() } == null && connected) opened.await()
                socket?.cancel()
                socket = null
                connected = false
                // Backoff grows only on timeouts; a close or failure keeps the current attempt.
                attempt += if (opened.isCompleted) 0 else 1
                if (current != epoch) return@launch
                // With attempt 0 the wait is 1 s plus 0.25–1 s of jitter, with 3 it is 8 s, and
                // from 5 on it is capped at 30 s.
                delay((1000L * minOf(1 shl attempt, 30)) + Random.nextLong(250, 1000))
            }
        }
    }

    /**
     * Returns what was buffered while no output callback was set, then empties the buffer.
     */
    fun drain(): ByteArray = buffer.toByteArray().also { buffer.reset() }
    fun write(text: String) {
        // Reports an error when there is no live connection or the send is refused.
        if (!connected || socket?.send(text) != true) error = "Wait for the terminal to reconnect before typing."
    }

    fun resize(cols: Int, lines: Int) {
        // The size is stored even when nothing is sent, so the cursor-frame handler can apply it
        // later.
        columns = cols.coerceAtLeast(2)
        rows = lines.coerceAtLeast(2)
        resizeJob?.cancel()
        if (selected.isEmpty() || !connected) return
        resizeJob = scope.launch {
            // Debounces, because each call cancels the pending job and only the last size within
            // 100 ms reaches the server.
            delay(100)
            runCatching {
                api.obj("api/pty/$selected", "PUT", query, json("size" to json("cols" to columns, "rows" to rows)))
            }.onFailure { if (it !is Exception || it is CancellationException) throw it; error = it.message }
        }
    }

    fun stop() {
        epoch += 1
        listener?.cancel()
        listener = null
        resizeJob?.cancel()
        socket?.cancel()
        socket = null
        connected = false
    }

    suspend fun close() {
        val id = selected
        stop()
        // If the DELETE throws, the stop has already run but selected and terminals stay as they
        // were.
        api.obj("api/pty/$id", "DELETE", query)
        selected = ""
        terminals = terminals.filterNot { it.optString("id") == id }
        reset?.invoke()
        // Moves to the first remaining terminal, if any.
        terminals.firstOrNull()?.let { attach(it.getString("id")) }
    }
}
