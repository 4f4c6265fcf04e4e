/*
 * Builds an OkHttp client that neither follows redirects nor retries failed connections. It
 * bridges OkHttp's callback calls into coroutines and turns error responses into ApiFailure with a
 * readable message.
 */
package com.brivafen.mobile

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONObject

/**
 * Redirects are returned as responses rather than followed. A dropped connection fails the call
 * instead of being silently retried. Connect waits 20 seconds and each read waits 45 seconds.
 */
fun httpClient(cookies: CookieJar = CookieJar.NO_COOKIES) = OkHttpClient.Builder()
    .cookieJar(cookies).followRedirects(false).followSslRedirects(false)
    .retryOnConnectionFailure(false).connectTimeout(20, TimeUnit.SECONDS).readTimeout(45, TimeUnit.SECONDS).build()

/**
 * Cancelling the coroutine cancels the call. The isActive guard stops the failure that follows a
 * cancel from resuming an already finished continuation.
 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { co ->
    co.invokeOnCancellation { cancel() }; enqueue(object : Callback {
        override fun onFailure(call: Call, error: IOException) { if (co.isActive) co.resumeWithException(error) }
        // If the coroutine was cancelled before the response arrived, the handler closes the
        // response so its body is not leaked.
        override fun onResponse(call: Call, response: Response) = co.resume(response) { _, value, _ -> value.close() }
    })
}

/** A request the server answered with an error status (0 when no response arrived). */
class ApiFailure(val status: Int, message: String) : Exception(message)

fun failure(response: Response, text: String): ApiFailure {
    /**
     * A body that is not JSON becomes an empty object, so only the status-based fallback can
     * apply.
     */
    val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
    /**
     * The first non-blank message wins, checked in order: error.message, data.message, then
     * top-level message. For example, a 401 with an empty body gives the sign-in text, and a 500
     * gives "(500)".
     */
    val message = listOf(obj(json, "error").optString("message"), obj(json, "data").optString("message"), json.optString("message"))
        .firstOrNull { it.isNotBlank() } ?: if (response.code == 401) "Sign in again to reconnect to your computer." else "The computer could not complete the request (${response.code})."
    return ApiFailure(response.code, message)
}
