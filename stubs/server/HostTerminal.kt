package com.brivafen.mobile

// Stands in for one live terminal of the computer's server: a real /bin/sh (in a pseudo-terminal through `script`
// when it exists), with all its output kept so a client can resume from a character cursor.

import org.eclipse.jetty.websocket.api.Callback
import org.eclipse.jetty.websocket.api.Session
import java.io.File
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class HostTerminal(val id: String, val title: String, cwd: File) : AutoCloseable {
    private val pty = listOf("/usr/bin/script", "/bin/script").any { File(it).canExecute() }
    private val process = ProcessBuilder(if (pty) listOf("script", "-qfc", "/bin/sh", "/dev/null") else listOf("/bin/sh", "-i"))
        .directory(cwd).redirectErrorStream(true)
        .apply { environment().putAll(mapOf("TERM" to "xterm-256color", "COLUMNS" to "80", "LINES" to "24")) }
        .start()
    private val output = StringBuilder() // every character so far; a cursor indexes it as the app counts (text.length)
    private val clients = mutableListOf<Session>()
    @Volatile var running = true; private set

    init {
        thread(isDaemon = true, name = "terminal $id") {
            val reader = process.inputStream.reader(Charsets.UTF_8)
            val chunk = CharArray(8192)
            while (true) {
                val n = reader.read(chunk)
                if (n < 0) break
                emit(String(chunk, 0, n))
            }
            running = false
            synchronized(this) { clients.forEach { it.close() }; clients.clear() }
        }
    }

    fun json() = jsonOf("id" to id, "title" to title, "status" to if (running) "running" else "exited")

    @Synchronized private fun emit(text: String) {
        output.append(text)
        clients.forEach { it.sendText(text, Callback.NOOP) }
    }

    /** First a binary 0x00 + {"cursor":n}, then the output from n on; text frames from the client are typed in. */
    fun handlers(cursor: Long) = StandInServer.WsHandlers(
        onOpen = { session ->
            synchronized(this) {
                val from = cursor.coerceIn(0, output.length.toLong()).toInt()
                session.sendBinary(ByteBuffer.wrap(byteArrayOf(0) + jsonOf("cursor" to from).toString().toByteArray()), Callback.NOOP)
                if (from < output.length) session.sendText(output.substring(from), Callback.NOOP)
                if (running) clients += session else session.close()
            }
        },
        onText = { _, text -> type(text) },
        onClose = { session -> synchronized(this) { clients -= session } },
    )

    private fun type(text: String) = runCatching {
        // without a pseudo-terminal nothing turns Enter's CR into a newline
        process.outputStream.apply { write((if (pty) text else text.replace('\r', '\n')).toByteArray()); flush() }
    }

    /** Sets the pseudo-terminal's size (the shell gets SIGWINCH); without one there is nothing to size. */
    fun resize(cols: Int, rows: Int) {
        val shell = process.toHandle().children().findFirst().orElse(null) ?: return
        val tty = runCatching { File("/proc/${shell.pid()}/fd/0").canonicalPath }.getOrNull() ?: return
        if (pty && tty.startsWith("/dev/pts/")) ProcessBuilder("stty", "-F", tty, "cols", "$cols", "rows", "$rows").start().waitFor()
    }

    override fun close() {
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
    }
}
