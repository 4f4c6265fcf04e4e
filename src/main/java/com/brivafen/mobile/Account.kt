/*
 * Talks to the portal API using the WebView's cookie session, opens relay tunnels to a chosen
 * computer, and runs the app's side of an OAuth sign-in. Every API call goes through request,
 * which sends the WebView's cookies and writes any Set-Cookie headers back to that store.
 * Connecting trades a checked ticket at the relay for a tunnel URL. beginOAuth must run before
 * completeOAuth, which checks and clears the state that beginOAuth stored.
 */
package com.brivafen.mobile

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class Account(private val context: Context) {
    private val client = httpClient(); private val settings = context.getSharedPreferences("account", 0)
    val origin = "https://portal.example"
    /**
     * Reads as an empty string until connect has succeeded once.
     */
    var lastHost: String get() = settings.getString("host", "") ?: ""; set(value) { settings.edit().putString("host", value).apply() }
    suspend fun request(path: String, method: String = "GET", body: JSONObject? = null, domain: String = "remote"): JSONObject {
        // CookieManager is used on the main thread here and in the later cookie steps.
        val cookie = withContext(Dispatchers.Main) { CookieManager.getInstance().getCookie(origin) ?: "" }
        val request = Request.Builder().url("$origin/api/$domain/$path").header("Origin", origin).header("Cookie", cookie).header("User-Agent", "BrokenCode-Android/1.18.29")
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()) ?: if (method == "POST") "".toRequestBody(null) else null).build()
        client.newCall(request).await().use { response ->
            val text = withContext(Dispatchers.IO) { response.body?.string().orEmpty() }
            // Mirror the server's cookies into the WebView cookie store
            withContext(Dispatchers.Main) { val jar = CookieManager.getInstance(); response.headers.values("Set-Cookie").forEach { value -> suspendCancellableCoroutine<Unit> { resume -> jar.setCookie(origin, value) { if (resume.isActive) resume.resume(Unit) } } }; jar.flush() }
            if (!response.isSuccessful) throw failure(response, text)
            // A blank success body becomes an empty JSON object.
            return JSONObject(text.ifBlank { "{}" })
        }
    }
    /**
     * Each connection gets its own relay client and cookie jar, and the host is remembered only
     * after authorize returns.
     */
    suspend fun connect(host: Computer, accountID: String): WorkspaceApi { val cookies = RelayCookies(); val relay = httpClient(cookies); val origin = authorize(host, relay); lastHost = host.id
        // The reconnect lambda reauthorizes only if the signed-in account has the same id and
        // still lists this host; an empty accountID always throws.
        return WorkspaceApi(origin, relay) { val account = request("hosts"); if (accountID.isNotEmpty() && account.obj("account").optString("id") == accountID && account.items("hosts").any { it.optString("id") == host.id }) authorize(host, relay) else throw IllegalArgumentException("Sign in to the same BrivaFen account to reconnect.") }
    }
    private suspend fun authorize(computer: Computer, relay: OkHttpClient): HttpUrl {
        val grant = request("hosts/${computer.id}/ticket", "POST", json("deviceName" to "BrokenCode for Android"))
        val broker = grant.optString("relay").toHttpUrl()
        // Only the expected relay endpoint is accepted
        if (!broker.isHttps || broker.host != "relay.portal.example" || broker.port != 443 || broker.username.isNotEmpty() || broker.password.isNotEmpty() || broker.encodedPath != "/" || broker.query != null || broker.fragment != null) throw IllegalArgumentException("The computer connection address is invalid.")
        // The grant must name the same host and carry a ticket of exactly 64 lowercase hex
        // characters.
        if (grant.optString("hostId") != computer.id || !grant.optString("ticket").matches(Regex("^[a-f0-9]{64}$"))) throw IllegalArgumentException("The computer connection ticket is invalid.")
        val ticketRequest = Request.Builder().url(broker.newBuilder().addPathSegment("connect").build()).header("Origin", origin)
            .post(FormBody.Builder().add("ticket", grant.getString("ticket")).build()).build()
        relay.newCall(ticketRequest).await().use { response ->
            if (response.code != 303) { val text = withContext(Dispatchers.IO) { response.body?.string().orEmpty() }; throw failure(response, text) }
        }
        return broker.newBuilder().addPathSegment("tunnel").addPathSegment(computer.id).build()
    }
    // Rewrites the provider's authorize URL so that its callback hands the code back to the app
    fun beginOAuth(value: String): String? { val authorize = value.toHttpUrlOrNull() ?: return null; if (!authorize.isHttps || !authorize.host.endsWith(".supabase.co") || authorize.encodedPath != "/auth/v1/authorize" || authorize.username.isNotEmpty() || authorize.password.isNotEmpty() || authorize.queryParameter("code_challenge").isNullOrEmpty()) return null
        val returnTo = authorize.queryParameter("redirect_to")?.toHttpUrlOrNull() ?: return null
        if (!returnTo.isHttps || returnTo.host != "portal.example" || returnTo.port != 443 || returnTo.encodedPath != "/auth/callback" || returnTo.username.isNotEmpty() || returnTo.password.isNotEmpty()) return null
        // commit writes synchronously, so the state is saved before the rewritten URL is returned.
        val state = nonce(); settings.edit().putString("oauth.state", state).putString("oauth.return", returnTo.toString()).commit()
        val brokenCode = returnTo.newBuilder().setQueryParameter("native", "brokencode").setQueryParameter("native_state", state).build()
        return authorize.newBuilder().setQueryParameter("redirect_to", brokenCode.toString()).build().toString()
    }
    /**
     * Returns null when no sign-in is pending.
     */
    fun completeOAuth(value: Uri): String? { val state = settings.getString("oauth.state", null) ?: return null
        if (value.scheme != "brivafen" || value.host != "oauth" || value.getQueryParameter("state") != state) return null
        // The code must be non-blank and at most 2048 characters.
        val code = value.getQueryParameter("code")?.takeIf { it.isNotBlank() && it.length <= 2048 } ?: return null
        val returnTo = settings.getString("oauth.return", null)?.toHttpUrl() ?: return null
        // Clearing the pending state makes each callback usable only once.
        settings.edit().remove("oauth.state").remove("oauth.return").apply(); return returnTo.newBuilder().setQueryParameter("code", code).build().toString()
    }
    /**
     * If the logout call throws, the cookies and saved settings stay as they were.
     */
    suspend fun signOut() { request("logout", "POST", domain = "auth"); withContext(Dispatchers.Main) { val cookies = CookieManager.getInstance(); suspendCancellableCoroutine<Unit> { cont -> cookies.removeAllCookies { if (cont.isActive) cont.resume(Unit) } }; cookies.flush() }; settings.edit().clear().apply() }
}
