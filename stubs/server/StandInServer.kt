package com.brivafen.mobile

// Stands in for the network front of the portal, its relay and a computer's server: one in-process
// Jetty 12 server on 127.0.0.1 (HTTPS on one port for every name, plus a plain-HTTP port).

import org.eclipse.jetty.http.HttpFields
import org.eclipse.jetty.http.HttpHeader
import org.eclipse.jetty.http.pathmap.RegexPathSpec
import org.eclipse.jetty.io.Content
import org.eclipse.jetty.server.*
import org.eclipse.jetty.util.Callback
import org.eclipse.jetty.util.FutureCallback
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler
import org.json.JSONObject
import java.io.File
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** A JSON object from pairs; Kotlin maps and lists nest as objects and arrays. */
fun jsonOf(vararg fields: Pair<String, Any?>) = JSONObject(mapOf(*fields))

fun jsonReply(value: Any, status: Int = 200) = StandInServer.Reply(status, value.toString())

/** The error shape the app reads (`failure()` in Transport.kt). */
fun failureReply(status: Int, message: String) = jsonReply(jsonOf("error" to mapOf("message" to message)), status)

fun randomHex(bytes: Int) = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

/**
 * Names reach it through -Djdk.net.hosts.file; its key store is the JVM's trust store, so the app's clients accept it.
 * Requests go to [route]; WebSocket upgrades on [socketPath] (a regex) go to [socket] (null: refused with 401).
 */
class StandInServer(port: Int, socketPath: String, private val socket: (Call) -> WsHandlers?, private val route: (Call) -> Reply) : AutoCloseable {
    class Call(val method: String, val host: String, val path: String, val query: String?, val headers: HttpFields, val body: String, val secure: Boolean) {
        val params: Map<String, String> = decode(query.orEmpty())
        fun form(): Map<String, String> = decode(body)
        fun json() = JSONObject(body.ifBlank { "{}" })
        fun cookie(name: String): String? = headers.getValuesList(HttpHeader.COOKIE)
            .flatMap { it.split(';') }.map { it.trim().split('=', limit = 2) }.firstOrNull { it[0] == name }?.getOrNull(1)
    }

    /** [bytes] replaces [body]; [stream] makes it an open text/event-stream. */
    class Reply(
        val status: Int = 200, val body: String = "", val type: String = "application/json",
        val headers: List<Pair<String, String>> = emptyList(), val bytes: ByteArray? = null, val stream: ((EventStream) -> Unit)? = null,
    )

    /** One open text/event-stream response; writes are serialized, a failed write closes it. */
    class EventStream(private val response: Response, private val callback: Callback) {
        @Volatile var open = true; private set
        @Synchronized fun send(text: String): Boolean {
            if (!open) return false
            val done = FutureCallback()
            Content.Sink.write(response, false, text, done)
            return runCatching { done.get(5, TimeUnit.SECONDS) }.onFailure { close(it) }.isSuccess
        }
        fun event(data: String) = send("data: $data\n\n") // one line of JSON
        @Synchronized fun close(failure: Throwable? = null) {
            if (!open) return
            open = false
            if (failure == null) response.write(true, null, callback) else callback.failed(failure)
        }
    }

    class WsHandlers(val onOpen: (Session) -> Unit = {}, val onText: (Session, String) -> Unit = { _, _ -> }, val onClose: (Session) -> Unit = {})

    private val server = Server()
    private val plain = ServerConnector(server, HttpConnectionFactory()).apply { host = "127.0.0.1"; this.port = 0; idleTimeout = 600_000 }

    init {
        // the build-time PKCS12 (pom: standin-tls) is both this key store and the JVM's trust store
        val path = System.getProperty("javax.net.ssl.trustStore") ?: error("run with -Djavax.net.ssl.trustStore=<standin.p12>")
        val password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        // Hand Jetty a ready SSLContext: with Jetty's own keyStorePath loading, Conscrypt (first provider under
        // Robolectric) fails the handshake; forcing provider SunJSSE dies in SunJSSE's static init (Conscrypt's EC params).
        val tls = SslContextFactory.Server().apply { sslContext = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) } }
        val http = HttpConfiguration().apply { addCustomizer(SecureRequestCustomizer()) }
        server.addConnector(ServerConnector(server, tls, HttpConnectionFactory(http)).apply {
            host = "127.0.0.1"; this.port = port; idleTimeout = 600_000 // keep idle event streams open
        })
        server.addConnector(plain)
        server.handler = WebSocketUpgradeHandler.from(server) { container ->
            container.idleTimeout = Duration.ofHours(1) // an idle terminal stays attached
            container.addMapping(RegexPathSpec(socketPath)) { request, response, callback ->
                val handlers = socket(call(request, ""))
                if (handlers == null) { Response.writeError(request, response, callback, 401); null } else listener(handlers)
            }
        }.apply {
            handler = object : Handler.Abstract() {
                override fun handle(request: Request, response: Response, callback: Callback): Boolean = serve(request, response, callback)
            }
        }
        server.start()
    }

    /** The ephemeral port of the plain-HTTP connector. */
    val plainPort: Int get() = plain.localPort

    private fun listener(handlers: WsHandlers) = object : Session.Listener.AutoDemanding {
        lateinit var session: Session
        override fun onWebSocketOpen(session: Session) { this.session = session; handlers.onOpen(session) }
        override fun onWebSocketText(message: String) = handlers.onText(session, message)
        override fun onWebSocketClose(statusCode: Int, reason: String?) = handlers.onClose(session)
    }

    private fun call(request: Request, body: String) = Call(request.method, Request.getServerName(request),
        Request.getPathInContext(request), request.httpURI.query, request.headers, body, request.isSecure)

    private fun serve(request: Request, response: Response, callback: Callback): Boolean {
        val call = call(request, Content.Source.asString(request))
        val reply = try { route(call) } catch (e: Exception) { failureReply(500, e.toString()) }
        reply.headers.forEach { (k, v) -> response.headers.add(k, v) }
        if (reply.stream != null) {
            response.status = 200
            response.headers.put(HttpHeader.CONTENT_TYPE, "text/event-stream")
            response.headers.put(HttpHeader.CACHE_CONTROL, "no-cache")
            val stream = EventStream(response, callback)
            if (stream.send(": open\n\n")) reply.stream.invoke(stream) // commits the headers now
            return true
        }
        response.status = reply.status
        val data = reply.bytes ?: reply.body.toByteArray()
        if (data.isEmpty()) { callback.succeeded(); return true }
        response.headers.put(HttpHeader.CONTENT_TYPE, reply.type)
        response.write(true, ByteBuffer.wrap(data), callback)
        return true
    }

    override fun close() = server.stop()

    private companion object {
        fun decode(text: String) = text.split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    }
}
