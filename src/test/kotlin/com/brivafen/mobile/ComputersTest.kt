package com.brivafen.mobile

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComputersTest : AppHarness() {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun opensOnTheComputersPageInTheSystemsColours() {
        launch()
        awaitText("Refresh computers")
        val light = WindowShot.capture(activity)
        // Samples a pixel near the right edge at mid-height, away from any text, and expects pure
        // white under the light theme.
        assertEquals(Color.WHITE, light.getPixel(light.width - 4, light.height / 2))
        // The activity is stopped with keepServer = true before the qualifiers change, so the
        // relaunch picks up the night configuration.
        stopAll(keepServer = true)
        // The leading + adds night to the current qualifiers instead of replacing them, so only
        // the UI mode changes and the same pixel must read 0xFF101010.
        RuntimeEnvironment.setQualifiers("+night")
        launch()
        awaitText("Refresh computers")
        val dark = WindowShot.capture(activity)
        assertEquals(0xFF101010.toInt(), dark.getPixel(dark.width - 4, dark.height / 2))
    }

    @Test
    fun listsComputersOnlineFirstAndPolls() {
        signIn()
        // Attic is added first and offline, Desk second and online, so the expected order Desk
        // then Attic shows that online computers sort ahead of the order they were added.
        standIns.addComputer("person@example.com", "Attic", online = false)
        standIns.addComputer("person@example.com", "Desk")
        launch()
        awaitText("Desk")
        // Reads each matching node's text in semantics tree order, which follows the order the
        // list lays them out.
        val names = compose.onAllNodes(hasText("Attic") or hasText("Desk")).fetchSemanticsNodes().map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
        assertEquals(listOf("Desk", "Attic"), names)
        // A computer linked meanwhile shows on the next poll, 15 s later.
        standIns.addComputer("person@example.com", "Laptop")
        // Sixteen seconds is one more than the 15 s poll interval, so at least one poll falls
        // inside.
        pass(Duration.ofSeconds(16))
        awaitText("Laptop")
    }

    @Test
    fun pairsAComputerByCode() {
        signIn()
        launch()
        awaitText("Connect your first computer")
        compose.onNodeWithText("Use a code or QR").performClick()
        // Seven characters with a dash is one short of a code, so the button must stay disabled.
        compose.onNodeWithText("Connection code").performTextInput("ABCD-EF")
        compose.onNodeWithText("Connect computer").assertIsNotEnabled()
        // A code of the right form that the portal doesn't know is an error to dismiss.
        compose.onNodeWithText("Connection code").performTextReplacement("ABCD-EFGH")
        compose.onNodeWithText("Connect computer").performClick()
        awaitText("This connection code is not valid or has expired.")
        compose.onNodeWithContentDescription("Dismiss error").performClick()
        // Checks the store and the screen together, so the next step does not race the notice's
        // removal.
        awaitState("the notice gone") { store.error == null && compose.onAllNodes(hasText("This connection code", substring = true)).fetchSemanticsNodes().isEmpty() }
        val code = standIns.pairingCode("Studio")
        // Lowercased and regrouped in fours with dashes, so a code ABCD2345 is typed as abcd-2345,
        // which must still be read as the same code.
        compose.onNodeWithText("Connection code").performTextReplacement(code.lowercase().chunked(4).joinToString("-"))
        compose.onNodeWithText("Connect computer").performClick()
        awaitText("Studio")
        // A successful pairing closes the pairing sheet once the new computer is listed.
        assertTrue(!store.showPairing)
    }

    @Test
    fun signsInOnThePortalPageThroughTheProvider() {
        launch()
        // awaitLabel on the close control confirms the sign-in screen is up before the WebView is
        // looked up.
        awaitText("Sign in to BrivaFen").performClick()
        awaitLabel("Close sign-in")
        val web = findView<WebView>()
        val page = shadowOf(web)
        assertEquals("https://portal.example", page.lastLoadedUrl)
        // From here each load reports its page finished, as a WebView would.
        page.performSuccessfulPageLoadClientCallbacks()
        // Still signed out when the page finishes: no error, the screen stays.
        page.webViewClient.onPageFinished(web, page.lastLoadedUrl)
        // A second passes so anything that reacts to onPageFinished has run before the store is
        // checked.
        pass(Duration.ofSeconds(1))
        assertTrue(store.showLogin && store.error == null)
        // A page that fails to load offers to try again.
        page.webViewClient.onReceivedError(web, Request(page.lastLoadedUrl), object : WebResourceError() {
            override fun getErrorCode() = ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        awaitText("Try again").performClick()
        // Try again must reload the same WebView exactly once rather than load a new page.
        assertEquals(1, page.reloadInvocations)
        // The provider's authorize page goes to the browser, which comes back to the app.
        val authorize = "https://abc.supabase.co/auth/v1/authorize?provider=github&code_challenge=x1" +
            "&redirect_to=" + Uri.encode("https://portal.example/auth/callback")
        // Returning true means the WebView does not load the provider page itself.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(web, Request(authorize)))
        // The browser launch is read from the shadow application's started activities; its data is
        // the authorize address as the app changed it.
        val browser = shadowOf(activity.application).nextStartedActivity.data!!
        // The app changed redirect_to to carry native and native_state parameters; the state is
        // taken from here to build the returning deep link.
        val returnTo = Uri.parse(browser.getQueryParameter("redirect_to"))
        assertEquals("brokencode", returnTo.getQueryParameter("native"))
        // The portal's callback page signs the person in; once it has loaded, the computers show.
        standIns.addComputer("person@example.com", "Desk")
        signIn()
        // Stands in for the browser coming back to the app with a code and the state read from the
        // changed redirect.
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("brivafen://oauth?code=c0de&state=" + returnTo.getQueryParameter("native_state"))))
        awaitText("Desk")
        // The WebView is sent to the portal callback with the code alone, the state left out.
        assertEquals("https://portal.example/auth/callback?code=c0de", page.lastLoadedUrl)
        assertFalse(store.showLogin)
    }

    @Test
    fun accountSheetTurnsUpdatesOnAndOffAndSignsOut() {
        signIn("ada@example.com")
        launch()
        awaitText("Connect your first computer")
        compose.onNodeWithContentDescription("Account").performClick()
        awaitText("ada@example.com")
        compose.onNodeWithText("Enable task updates").performClick()
        // The enable button leads to a note that background alerts are not available, matched by
        // substring.
        awaitText("Background alerts are not available", substring = true)
        compose.onNodeWithText("Turn off notifications").performClick()
        awaitText("Off")
        compose.onNodeWithText("Sign out").performClick()
        awaitText("Sign in to BrivaFen")
        assertEquals("", store.email)
        // Signing out must clear the portal's cookies as well as the email held in the store.
        assertEquals(null, CookieManager.getInstance().getCookie("https://portal.example"))
    }

    /**
     * A minimal main-frame GET with a gesture and no headers, built so WebView client callbacks
     * can be fired by hand.
     */
    private class Request(private val address: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(address)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
