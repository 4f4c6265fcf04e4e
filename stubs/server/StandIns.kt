package com.brivafen.mobile

// Stands in for the account portal (https://portal.example: sign-in page, /api/remote, /api/auth) and its relay
// (https://relay.portal.example: /connect, /tunnel/{hostId}/...), in front of AgentHost computers.

import com.brivafen.mobile.StandInServer.Call
import com.brivafen.mobile.StandInServer.Reply
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Fresh state per instance; serves on 127.0.0.1:443 from the constructor until [close]. */
class StandIns(val home: File) : AutoCloseable {
    class PortalAccount(val id: String, val email: String) {
        val computers = CopyOnWriteArrayList<AgentHost>()
        @Volatile var push: org.json.JSONObject? = null // what the app registered at devices/push
    }

    private val accounts = ConcurrentHashMap<String, PortalAccount>() // by email
    private val sessions = ConcurrentHashMap<String, PortalAccount>() // portal session cookie value
    private val tickets = ConcurrentHashMap<String, AgentHost>() // single use
    private val relaySessions = ConcurrentHashMap<String, AgentHost>() // relay cookie value
    private val pairing = ConcurrentHashMap<String, AgentHost>() // code → computer waiting to be linked
    private val hosts = CopyOnWriteArrayList<AgentHost>()

    /** What GET devices/push reports: whether background push is offered. */
    @Volatile var fcm = false

    /** The computer served at the root of [debugUrl] (a computer of no account unless a test assigns one). */
    @Volatile var debugHost = computer("This computer", true)

    private val server = StandInServer(443, socketPath = "^(/tunnel/[^/]+)?/api/pty/[^/]+/connect$", socket = ::socket, route = ::route)

    /** For `Workspace.useDebugConnection`: plain HTTP on 127.0.0.1, the computer's routes at the root. */
    val debugUrl: String get() = "http://127.0.0.1:${server.plainPort}/"

    fun account(email: String): PortalAccount = accounts.computeIfAbsent(email) { PortalAccount(UUID.randomUUID().toString(), email) }

    /** Signs [email] in (making the account if needed); returns the cookie "name=value" for https://portal.example. */
    fun signIn(email: String = "person@example.com"): String {
        val token = randomHex(32)
        sessions[token] = account(email)
        return "$PORTAL_COOKIE=$token"
    }

    /** Links a new computer to the account of [email]. */
    fun addComputer(email: String, name: String = "Workstation", online: Boolean = true): AgentHost =
        computer(name, online).also { account(email).computers += it }

    /** A new computer showing a pairing code (8 characters A–Z/0–9); approving the code links it. */
    fun pairingCode(name: String = "New computer"): String {
        val code = (1..8).map { (('A'..'Z') + ('0'..'9')).random() }.joinToString("")
        pairing[code] = computer(name, true)
        return code
    }

    fun pushToken(email: String): String? = account(email).push?.optString("token")

    /** Ends every relay session: the app's next tunnel request gets 401 and renews. */
    fun expireRelaySessions() = relaySessions.clear()

    private fun computer(name: String, online: Boolean): AgentHost {
        val id = UUID.randomUUID().toString()
        return AgentHost(id, name, online, File(home, id).apply { mkdirs() }).also { hosts += it }
    }

    private fun route(call: Call): Reply = when {
        !call.secure -> debugHost.handle(call, call.path)
        call.host == "relay.portal.example" -> relay(call)
        call.host == "portal.example" -> portal(call)
        else -> failureReply(404, "Unknown host ${call.host}.")
    }

    private fun socket(call: Call): StandInServer.WsHandlers? = when {
        !call.secure -> debugHost.socket(call, call.path)
        call.host == "relay.portal.example" -> tunnel(call)?.let { (host, rest) -> host.socket(call, rest) }
        else -> null
    }

    private fun portal(call: Call): Reply {
        if (call.path == "/") return signInPage(call)
        val token = call.cookie(PORTAL_COOKIE)
        if (call.method == "POST" && call.path == "/api/auth/logout") {
            token?.let(sessions::remove)
            return Reply(body = "{}", headers = listOf("Set-Cookie" to "$PORTAL_COOKIE=; Path=/; Max-Age=0; Secure; HttpOnly"))
        }
        val account = token?.let { sessions[it] } ?: return failureReply(401, "Sign in to continue.")
        val path = call.path.removePrefix("/api/")
        val ticket = Regex("^remote/hosts/([^/]+)/ticket$").find(path)
        return when {
            call.method == "GET" && path == "remote/hosts" ->
                jsonReply(jsonOf("account" to mapOf("id" to account.id, "email" to account.email), "hosts" to account.computers.map(::summary)))
            call.method == "POST" && ticket != null -> {
                val host = account.computers.firstOrNull { it.id == ticket.groupValues[1] }
                    ?: return failureReply(404, "This computer is not linked to your account.")
                if (!host.online) return failureReply(409, "This computer is offline.")
                val value = randomHex(32)
                tickets[value] = host
                jsonReply(jsonOf("relay" to "https://relay.portal.example/", "hostId" to host.id, "ticket" to value))
            }
            call.method == "POST" && path == "remote/pair/approve" -> {
                val host = pairing.remove(call.json().optString("code").uppercase().replace("-", ""))
                    ?: return failureReply(404, "This connection code is not valid or has expired.")
                account.computers += host
                jsonReply(jsonOf("host" to summary(host)))
            }
            path == "remote/devices/push" -> {
                if (call.method != "GET") account.push = if (call.method == "POST") call.json() else null // DELETE forgets it
                jsonReply(jsonOf("fcm" to fcm))
            }
            else -> failureReply(404, "Not found.")
        }
    }

    // The sign-in stand-in: any email signs in (making the account), then back to "/".
    private fun signInPage(call: Call): Reply {
        val email = call.form()["email"]?.trim().orEmpty()
        if (call.method == "POST" && email.isNotEmpty()) {
            val cookie = signIn(email)
            return Reply(303, headers = listOf("Location" to "/", "Set-Cookie" to "$cookie; Path=/; Secure; HttpOnly; SameSite=Lax"))
        }
        val account = call.cookie(PORTAL_COOKIE)?.let { sessions[it] }
        val content = if (account != null) "<p>Signed in as ${account.email}.</p>" else
            """<form method="post"><input name="email" type="email" placeholder="Email" required> <button>Sign in</button></form>"""
        return Reply(body = "<!doctype html><title>Sign in</title>$content", type = "text/html; charset=utf-8")
    }

    private fun relay(call: Call): Reply {
        if (call.method == "POST" && call.path == "/connect") {
            val host = call.form()["ticket"]?.let { tickets.remove(it) } ?: return failureReply(401, "This connection ticket is not valid.")
            val session = randomHex(32)
            relaySessions[session] = host
            return Reply(303, headers = listOf("Location" to "/tunnel/${host.id}/", "Set-Cookie" to "$RELAY_COOKIE=$session; Path=/; Secure; HttpOnly"))
        }
        if (!call.path.startsWith("/tunnel/")) return failureReply(404, "Not found.")
        val (host, rest) = tunnel(call) ?: return failureReply(401, "The relay session has ended.")
        return host.handle(call, rest)
    }

    private fun summary(host: AgentHost) = mapOf("id" to host.id, "name" to host.name, "online" to host.online)

    // The computer and the path under /tunnel/{hostId} when the relay cookie belongs to that computer.
    private fun tunnel(call: Call): Pair<AgentHost, String>? {
        val match = Regex("^/tunnel/([^/]+)(/.*)?$").find(call.path) ?: return null
        val host = call.cookie(RELAY_COOKIE)?.let { relaySessions[it] }?.takeIf { it.id == match.groupValues[1] } ?: return null
        return host to match.groupValues[2].ifEmpty { "/" }
    }

    override fun close() {
        hosts.forEach { it.close() } // ends their event streams and terminals first
        server.close()
    }

    companion object {
        const val PORTAL_COOKIE = "portal_session"
        const val RELAY_COOKIE = "relay_session"

        /** Runs alone until killed: home = the first argument or a temp folder; prints a pairing code to link a computer. */
        @JvmStatic fun main(args: Array<String>) {
            val home = args.firstOrNull()?.let(::File) ?: Files.createTempDirectory("standins").toFile()
            val standIns = StandIns(home.apply { mkdirs() })
            println("Portal https://portal.example, relay https://relay.portal.example, debug ${standIns.debugUrl}, home $home")
            println("Connection code: ${standIns.pairingCode("Workstation")}")
            Thread.currentThread().join()
        }
    }
}
