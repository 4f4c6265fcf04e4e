package com.brivafen.mobile

import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The sign-in hand-off and the selection's revisions, on the app's own objects. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    /**
     * Drains the main looper after each test so Compose's static dispatcher is not left waiting.
     */
    @get:Rule val drain = MainLooperDrain()
    private val application = RuntimeEnvironment.getApplication()
    /**
     * Encoded once so it can sit as the redirect_to query value.
     */
    private val callback = Uri.encode("https://portal.example/auth/callback")

    @Test
    fun onlyTheProvidersAuthorizePageWithThePortalsCallbackIsHandedOut() {
        val account = Account(application)
        fun begin(address: String) = account.beginOAuth(address)
        // Refused for http, then for a host outside supabase.co, a missing code_challenge, another
        // host's callback and another path on the portal.
        assertNull(begin("http://abc.supabase.co/auth/v1/authorize?code_challenge=c&redirect_to=$callback"))
        assertNull(begin("https://abc.example.co/auth/v1/authorize?code_challenge=c&redirect_to=$callback"))
        assertNull(begin("https://abc.supabase.co/auth/v1/authorize?redirect_to=$callback"))
        assertNull(begin("https://abc.supabase.co/auth/v1/authorize?code_challenge=c&redirect_to=" + Uri.encode("https://other.example/auth/callback")))
        assertNull(begin("https://abc.supabase.co/auth/v1/authorize?code_challenge=c&redirect_to=" + Uri.encode("https://portal.example/elsewhere")))
        // The state is read from inside the rewritten redirect_to, not from the outer address.
        val handed = Uri.parse(begin("https://abc.supabase.co/auth/v1/authorize?code_challenge=c&redirect_to=$callback"))
        val state = Uri.parse(handed.getQueryParameter("redirect_to")).getQueryParameter("native_state")!!
        assertEquals(64, state.length)
    }

    @Test
    fun theReturnNeedsTheStoredStateAndACodeAndIsUsedOnce() {
        val account = Account(application)
        // Nothing has begun yet, so no stored state exists for any return to match.
        assertNull("nothing begun", account.completeOAuth(Uri.parse("brivafen://oauth?code=a&state=s")))
        val handed = Uri.parse(account.beginOAuth("https://abc.supabase.co/auth/v1/authorize?code_challenge=c&redirect_to=$callback"))
        val state = Uri.parse(handed.getQueryParameter("redirect_to")).getQueryParameter("native_state")
        // Wrong state, wrong scheme, a blank code (%20 decodes to a space) and a 2049-character
        // code are each refused; none of them uses up the state, since the return below still
        // succeeds.
        assertNull(account.completeOAuth(Uri.parse("brivafen://oauth?code=a&state=wrong")))
        assertNull(account.completeOAuth(Uri.parse("brokencode://oauth?code=a&state=$state")))
        assertNull(account.completeOAuth(Uri.parse("brivafen://oauth?code=%20&state=$state")))
        assertNull(account.completeOAuth(Uri.parse("brivafen://oauth?code=${"a".repeat(2049)}&state=$state")))
        // Success rebuilds the portal callback with only the code, with no state.
        assertEquals("https://portal.example/auth/callback?code=abc", account.completeOAuth(Uri.parse("brivafen://oauth?code=abc&state=$state")))
        // The state is cleared once used, so the same return is refused after that.
        assertNull("used once", account.completeOAuth(Uri.parse("brivafen://oauth?code=abc&state=$state")))
    }

    @Test
    fun selectionsApplyUnlessOlderAndOnlyForTheCurrentFolder() = runBlocking {
        val store = Workspace(application)
        store.directory = "/work/app"
        // Builds the same event shape the app receives; model becomes "providerID/modelID", so
        // local and echo give "local/echo".
        fun update(directory: String, agent: String, revision: Long) = JSONObject().put("payload", JSONObject()
            .put("type", "workspace.selection.updated")
            .put("properties", JSONObject().put("selection", JSONObject().put("directory", directory).put("agent", agent).put("variant", "")
                .put("model", JSONObject().put("providerID", "local").put("modelID", "echo")).put("revision", revision))))
        store.receive(update("/work/app", "plan", 5))
        assertEquals("plan" to "local/echo", store.agent to store.modelID)
        // Revision 4 is below the recorded 5, so it is dropped; 5 again is equal, so it is
        // applied.
        store.receive(update("/work/app", "tester", 4))
        assertEquals("older is dropped", "plan", store.agent)
        store.receive(update("/work/app", "developer", 5))
        assertEquals("equal is applied", "developer", store.agent)
        // Revision 9 is recorded for /work/other without changing agent, because that folder is
        // not current.
        store.receive(update("/work/other", "build", 9))
        assertEquals("another folder is only recorded", "developer", store.agent)
        store.directory = "/work/other"
        // After the switch, 8 is still below the recorded 9 and is dropped; 10 is applied.
        store.receive(update("/work/other", "plan", 8))
        assertEquals("older than the recorded 9", "developer", store.agent)
        store.receive(update("/work/other", "plan", 10))
        assertEquals("plan", store.agent)
    }
}
