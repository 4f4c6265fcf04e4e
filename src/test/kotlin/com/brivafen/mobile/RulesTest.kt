/*
 * Checks the plain rules the jobs and screens rely on: the completion event tracker, reply
 * readiness, push destinations, pairing codes, mode order and names, folder paths, file decoding
 * and failure messages. No harness is needed; each test feeds hand-built JSON, strings or bytes
 * and asserts the result for each branch.
 */
package com.brivafen.mobile

import java.nio.charset.CharacterCodingException
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on, each with the branches that decide its result. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Builds a session.status payload; status("ses_a", "busy") gives
     * {"sessionID":"ses_a","status":{"type":"busy"}}.
     */
    private fun status(session: String, type: String) = JSONObject("""{"sessionID":"$session","status":{"type":"$type"}}""")

    @Test
    fun completionReportsOneResultPerRunOfARootSession() {
        // A fresh tracker, since it remembers which sessions went busy between calls.
        val events = CompletionEvents()
        val roots = setOf("ses_root")
        // The third argument is the set of root sessions; an idle with no busy before it reports
        // nothing.
        assertNull("idle without busy", events.receive("session.status", status("ses_root", "idle"), roots))
        assertNull(events.receive("session.status", status("ses_root", "busy"), roots))
        // Busy then idle is one run and yields the session id paired with completed.
        assertEquals("ses_root" to "completed", events.receive("session.status", status("ses_root", "idle"), roots))
        assertNull("reported once", events.receive("session.status", status("ses_root", "idle"), roots))
        // A child session is never tracked.
        events.receive("session.created", JSONObject("""{"info":{"id":"ses_child","parentID":"ses_root"}}"""), roots)
        events.receive("session.status", status("ses_child", "busy"), roots)
        assertNull(events.receive("session.status", status("ses_child", "idle"), roots))
        // A deleted session is forgotten.
        events.receive("session.status", status("ses_root", "busy"), roots)
        // After session.deleted, an idle for that id reports nothing; the roots set is empty in
        // both calls.
        events.receive("session.deleted", JSONObject("""{"info":{"id":"ses_root"}}"""), emptySet())
        assertNull(events.receive("session.status", status("ses_root", "idle"), emptySet()))
    }

    @Test
    fun completionErrorsFailUnlessAbortedAndTeamsHoldBackCompletion() {
        val events = CompletionEvents()
        val roots = setOf("ses_a")
        events.receive("session.status", status("ses_a", "busy"), roots)
        // An aborted message is not a failure: it yields nothing and clears busy, as the next
        // assertion checks.
        assertNull(events.receive("session.error", JSONObject("""{"sessionID":"ses_a","error":{"name":"MessageAbortedError"}}"""), roots))
        assertNull("the abort cleared busy", events.receive("session.status", status("ses_a", "idle"), roots))
        events.receive("session.status", status("ses_a", "busy"), roots)
        // An error named APIError during a run yields failed at once.
        assertEquals("ses_a" to "failed", events.receive("session.error", JSONObject("""{"sessionID":"ses_a","error":{"name":"APIError"}}"""), roots))
        // A tool part from ultra_team carries team.complete in its state metadata.
        fun team(complete: Boolean) = JSONObject("""{"part":{"sessionID":"ses_a","tool":"ultra_team","state":{"metadata":{"team":{"complete":$complete}}}}}""")
        events.receive("message.part.updated", team(false), roots)
        events.receive("session.status", status("ses_a", "busy"), roots)
        // While the team is incomplete, busy then idle reports nothing.
        assertNull(events.receive("session.status", status("ses_a", "idle"), roots))
        events.receive("message.part.updated", team(true), roots)
        events.receive("session.status", status("ses_a", "busy"), roots)
        // Once a later part marks the team complete, the next run completes as usual.
        assertEquals("ses_a" to "completed", events.receive("session.status", status("ses_a", "idle"), roots))
    }

    @Test
    fun completionIsReadyOnlyForAFinishedErrorFreeReplyWithACompleteTeam() {
        // Splices time and error into info, so reply("{}") is an assistant message with no
        // completed time.
        fun reply(time: String, error: String = "", parts: String = "[]") =
            JSONObject("""{"info":{"role":"assistant","time":$time$error},"parts":$parts}""")
        val user = JSONObject("""{"info":{"role":"user","time":{"completed":5}},"parts":[]}""")
        // A history ending in a user message is not ready.
        assertFalse(CompletionEvents.ready(listOf(user)))
        // An assistant reply without time.completed is still running.
        assertFalse(CompletionEvents.ready(listOf(user, reply("{}"))))
        assertFalse(CompletionEvents.ready(listOf(reply("""{"completed":9}""", ""","error":{"name":"APIError"}"""))))
        val team = """[{"tool":"ultra_team","state":{"metadata":{"team":{"complete":false}}}}]"""
        assertFalse(CompletionEvents.ready(listOf(reply("""{"completed":9}""", parts = team))))
        // Ready needs the last reply finished, error-free and without an incomplete team; an
        // earlier user message does not change that.
        assertTrue(CompletionEvents.ready(listOf(user, reply("""{"completed":9}"""))))
    }

    @Test
    fun destinationsNeedAUuidHostAndASessionId() {
        val host = "0f8fad5b-d9cb-469f-a165-70867728950e"
        // A UUID host and a session id of ses_ followed by letters and digits parse.
        assertEquals(WorkDestination(host, "ses_abc123"), WorkDestination.parse(host, "ses_abc123"))
        assertNull(WorkDestination.parse("host-1", "ses_abc123"))
        // A dash in the session id is refused.
        assertNull(WorkDestination.parse(host, "ses_a-b"))
        assertNull(WorkDestination.parse(null, "ses_abc123"))
    }

    @Test
    fun pairingCodesComeTypedOrFromALink() {
        // Spaces are trimmed, letters uppercased and the dash dropped.
        assertEquals("ABCDEFGH", pairingCode(" abcd-efgh "))
        // From a link the code parameter is decoded, so %2D becomes a dash and is dropped like a
        // typed one.
        assertEquals("ABCD2345", pairingCode("brokencode://remote?from=qr&code=abcd%2D2345"))
        // Seven characters and a stray symbol are refused, as is a link code longer than eight.
        assertNull(pairingCode("ABCD-EFG"))
        assertNull(pairingCode("ABCD-EFG!"))
        assertNull(pairingCode("brokencode://remote?code=toolongcode"))
    }

    @Test
    fun modesKeepTheirRankAndName() {
        // Known levels keep their rank from minimal to max; other names come after them, custom
        // before extra although extra comes first in the input.
        assertEquals(
            listOf("minimal", "low", "high", "xhigh", "max", "custom", "extra"),
            orderedVariants(listOf("max", "xhigh", "extra", "low", "high", "custom", "minimal")),
        )
        // An empty name shows as Default and xhigh as X High; other names are capitalised.
        assertEquals(listOf("Default", "X High", "Ultra", "Medium"), listOf("", "xhigh", "ultra", "medium").map(::modeName))
    }

    @Test
    fun foldersJoinSplitAndClimbOnBothKindsOfPath() {
        // A trailing separator is ignored for slash and backslash paths alike, and the root alone
        // stays /.
        assertEquals("src", folderName("/home/me/src/"))
        assertEquals("me", folderName("C:\\Users\\me\\"))
        assertEquals("/", folderName("/"))
        // Joining keeps a single separator at the seam and drops a trailing one.
        assertEquals("/home/me/src", joinFolder("/home/me/", "/src/"))
        assertEquals("C:\\Users\\me", joinFolder("C:\\Users\\", "me"))
        // Climbing stops at the root, whether / or a drive such as C:\.
        assertEquals("/home", parentFolder("/home/me/"))
        assertEquals("/", parentFolder("/home"))
        assertEquals("C:\\", parentFolder("C:\\Users"))
        assertEquals("C:\\", parentFolder("C:\\"))
    }

    @Test
    fun fileContentIsUtf8TextWithItsDigest() {
        val content = FileContent.decode("abc".toByteArray())
        assertEquals("abc", content.text)
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", content.digest)
        // A NUL byte marks the content as binary.
        assertThrows(IllegalArgumentException::class.java) { FileContent.decode(byteArrayOf(65, 0, 66)) }
        // Content of 2,000,001 bytes is refused as too large.
        assertThrows(IllegalArgumentException::class.java) { FileContent.decode(ByteArray(2_000_001) { 65 }) }
        // 0xC3 followed by 0x28 is not valid UTF-8, and decoding throws instead of substituting
        // characters.
        assertThrows(CharacterCodingException::class.java) { FileContent.decode(byteArrayOf(0xC3.toByte(), 0x28)) }
    }

    @Test
    fun failuresTakeTheServersMessageElseOneForTheStatus() {
        // A bare response with an empty reason phrase, so only the status code and the body shape
        // the message.
        fun response(code: Int) = Response.Builder().request(Request.Builder().url("https://portal.example/").build())
            .protocol(Protocol.HTTP_1_1).code(code).message("").build()
        // error.message wins over data.message.
        assertEquals("first", failure(response(400), """{"error":{"message":"first"},"data":{"message":"second"}}""").message)
        // An error object without a message falls through to data.message before the top-level
        // message.
        assertEquals("second", failure(response(400), """{"error":{},"data":{"message":"second"},"message":"third"}""").message)
        assertEquals("third", failure(response(400), """{"message":"third"}""").message)
        // A 401 gets a fixed sign-in message even when the body is not JSON.
        assertEquals("Sign in again to reconnect to your computer.", failure(response(401), "<html>").message)
        val failure = failure(response(502), "")
        assertEquals(502, failure.status)
        // With no message in the body, the status code is put into a general one.
        assertEquals("The computer could not complete the request (502).", failure.message)
    }
}
