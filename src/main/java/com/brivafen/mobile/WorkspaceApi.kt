/*
 * Wraps an OkHttp client for one workspace server. request builds calls relative to base, bytes
 * runs them and retries once after a 401, and json, obj and list decode the body. Concurrent 401s
 * share one renewal through a mutex and a counter. socket opens a WebSocket that resumes from a
 * cursor, and events turns a server-sent event stream into a cold Flow of JSON objects.
 */
package com.brivafen.mobile

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

import org.json.JSONArray
import org.json.JSONObject

/**
 * When renew is null, a 401 is not retried and reaches the caller as a failure.
 */
class WorkspaceApi(
    val base: HttpUrl,
    val client: OkHttpClient,
    val renew: (suspend () -> Unit)? = null,
) {
    /** Changes after every successful renewal, making the mutex idempotent. */
    @Volatile private var authorization = 0
    private val renewal = Mutex()

    /**
     * A caller that passes no value reads the counter at call time, so it renews unless another
     * renewal finishes while it waits for the lock.
     */
    suspend fun renewSession(observed: Int = authorization) {
        renewal.withLock {
            // If another request already renewed while we waited, do not trigger
            // a second renewal — just retry.
            if (observed != authorization) return
            renew?.invoke()
            authorization++
        }
    }

    fun request(
        path: String,
        method: String = "GET",
        query: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
    ): Request {
        // Leading and trailing slashes are dropped, and the inner ones split segments, so "/a/b/"
        // adds the segments a and b.
        val url = base.newBuilder().addPathSegments(path.trim('/'))
            .apply {
                // Build deterministic query strings regardless of call-site map
                // construction order.
                query.entries.sortedBy { it.key }.forEach { (key, value) -> addQueryParameter(key, value) }
            }.build()
        val requestBody = body?.toString()?.toRequestBody("application/json".toMediaType())
        // OkHttp forbids a missing body on state-changing methods.
            ?: if (method in listOf("POST", "PUT", "PATCH")) ByteArray(0).toRequestBody() else null
        val originPort = if (base.port == 443 || base.port == 80) "" else ":${base.port}"
        return Request.Builder().url(url)
            .header("Origin", "${base.scheme}://${base.host}$originPort")
            .method(method, requestBody).build()
    }

    suspend fun bytes(request: Request): ByteArray {
        // The counter is captured before the call, so a renewal made by another request during
        // this call skips a second renewal.
        val observed = authorization
        var response = client.newCall(request).await()
        // Only one retry is made, and the second response is used even if it is another 401.
        if (response.code == 401 && renew != null) {
            response.close()
            renewSession(observed)
            response = client.newCall(request).await()
        }
        // Reading the body blocks, so it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            response.use { current ->
                val data = current.body?.bytes() ?: ByteArray(0)
                if (!current.isSuccessful) throw failure(current, String(data))
                data
            }
        }
    }

    suspend fun json(path: String, method: String = "GET", query: Map<String, String> = emptyMap(), body: JSONObject? = null): String {
        val data = bytes(request(path, method, query, body))
        // An empty or blank body becomes "{}".
        return String(data).ifBlank { "{}" }
    }

    suspend fun obj(path: String, method: String = "GET", query: Map<String, String> = emptyMap(), body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.Default) { JSONObject(json(path, method, query, body)) }

    suspend fun list(path: String, query: Map<String, String> = emptyMap()): List<JSONObject> =
        withContext(Dispatchers.Default) { JSONArray(json(path, query = query)).objects() }

    /** The cursor tells the server where to resume the output. */
    fun socket(path: String, cursor: Long, listener: WebSocketListener): WebSocket =
        client.newWebSocket(request(path, query = mapOf("cursor" to "$cursor")), listener)

    fun events(): Flow<JSONObject> = callbackFlow {
        // A read timeout of zero disables it for this long-lived stream, while the derived client
        // keeps the base client's other settings.
        val long = client.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()
        val source = EventSources.createFactory(long).newEventSource(request("global/event"), object : EventSourceListener() {
            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                // Event data that does not parse as JSON is dropped.
                runCatching { JSONObject(data) }.getOrNull()?.let {
                    // If the flow's buffer is full or closed, the flow ends with an error instead
                    // of dropping events.
                    if (trySend(it).isFailure) close(IOException("Catching up with your computer…"))
                }
            }

            override fun onClosed(eventSource: EventSource) { close() }
            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                // The code is 0 when the failure has no HTTP response.
                close(ApiFailure(response?.code ?: 0, "Connection interrupted. Reconnecting…"))
            }
        })
        // When the collector cancels or the flow closes, the event source is cancelled.
        awaitClose { source.cancel() }
    }
}
