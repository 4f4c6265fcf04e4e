/*
 * Turns session events into completion signals for root sessions. receive keeps watched, busy and
 * team-unfinished sets across calls and returns an id with "completed" or "failed", or null; ready
 * checks a message history for the same finished state.
 */
package com.brivafen.mobile

import org.json.JSONObject

class CompletionEvents {
    private val busy = mutableSetOf<String>()
    private val unfinished = mutableSetOf<String>()
    private val known = mutableSetOf<String>()

    fun clear() { busy.clear(); unfinished.clear(); known.clear() }

    fun receive(type: String, properties: JSONObject, roots: Set<String>): Pair<String, String>? {
        known += roots
        // The id comes from sessionID, then part.sessionID, then info.id, and the first non-blank
        // one wins.
        val session = properties.optString("sessionID").ifBlank { properties.obj("part").optString("sessionID").ifBlank { properties.obj("info").optString("id") } }
        if (type in listOf("session.created", "session.updated")) {
            // Parentless sessions are watched, and sessions with a parent are dropped, so child
            // sessions never report.
            if (properties.obj("info").optString("parentID").isBlank()) known += session else known -= session
        }
        if (type == "session.deleted") { known -= session; busy -= session; unfinished -= session; return null }
        // Evict the oldest tracked session once the set grows too large.
        if (known.size > 4096) { val old = known.first(); known -= old; busy -= old; unfinished -= old }
        if (session.isBlank() || session !in known) return null
        if (type == "message.part.updated") {
            val part = properties.obj("part"); val team = part.obj("state").obj("metadata").obj("team")
            // A flagged ultra_team part sets the gate: complete=false holds back the idle signal,
            // and complete=true releases it.
            if (part.optString("tool") == "ultra_team" && team.has("complete")) if (team.optBoolean("complete")) unfinished -= session else unfinished += session
        }
        if (type == "session.error") { busy -= session; return if (properties.obj("error").optString("name") == "MessageAbortedError") null else session to "failed" }
        if (type != "session.status") return null
        // Only a busy-then-idle pair completes: busy then idle gives (id, "completed"), while idle
        // alone, or idle while team-unfinished, gives null.
        return when (properties.obj("status").optString("type")) {
            "busy" -> { busy += session; null }
            "idle" -> if (session in busy) { busy -= session; if (session !in unfinished) session to "completed" else null } else null
            else -> null
        }
    }

    companion object {
        fun ready(history: List<JSONObject>): Boolean {
            val last = history.lastOrNull { it.obj("info").optString("role") == "assistant" } ?: return false
            val info = last.obj("info")
            // Done needs the last assistant message completed without error, and the latest
            // flagged team part, if any, complete.
            if (info.obj("time").optLong("completed") == 0L || !info.isNull("error")) return false
            val team = history.flatMap { it.items("parts") }.lastOrNull { it.optString("tool") == "ultra_team" && it.obj("state").obj("metadata").obj("team").has("complete") }
            return team == null || team.obj("state").obj("metadata").obj("team").optBoolean("complete")
        }
    }
}
