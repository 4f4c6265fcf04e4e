package com.brivafen.mobile

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.CookieManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

/** Each test gets fresh stand-ins and launches MainActivity as the system would. */
abstract class AppHarness {
    @get:Rule(order = -2) val drain = MainLooperDrain()
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    lateinit var standIns: StandIns
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()
    val store: Workspace get() = androidx.lifecycle.ViewModelProvider(activity)[Workspace::class.java]

    @Before fun startStandIns() { standIns = StandIns(folder.newFolder("standins")) }

    @After fun stopAll() = stopAll(keepServer = false)

    /** Ends the activity as the system would; [keepServer] keeps the stand-ins for a new launch. */
    fun stopAll(keepServer: Boolean) {
        controller?.pause()?.stop()?.destroy()
        controller = null
        if (!keepServer) standIns.close()
    }

    /** Puts the portal's session cookie where the sign-in WebView would leave it. */
    fun signIn(email: String = "person@example.com") {
        CookieManager.getInstance().setCookie("https://portal.example", standIns.signIn(email))
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return activity
    }

    fun deliver(intent: Intent) { controller!!.newIntent(intent) }

    lateinit var host: AgentHost

    /** Signs in, opens the app and connects to the computer "Desk" with [tasks] in their folders. */
    fun connect(vararg tasks: Pair<String, String>): Map<String, AgentHost.Task> {
        signIn()
        host = standIns.addComputer("person@example.com", "Desk")
        val made = tasks.associate { (title, folder) -> title to host.addSession(title, File(host.home, folder).apply { mkdirs() }.path) }
        launch()
        awaitText("Desk").performClick()
        awaitState("the Tasks page and its event stream") { store.page == Page.Tasks && !store.loading && host.listeners > 0 }
        return made
    }

    /** Types into the composer and sends once the app takes it. */
    fun sendMessage(text: String) {
        compose.onNodeWithText("Message BrokenCode…").performTextInput(text)
        await(hasContentDescription("Send") and isEnabled()).performClick()
    }

    fun taskRow(title: String) = await(hasTestTag("task-" + store.tasks.first { it.title == title }.id))

    /** Lets the app's network work and timers run until [matcher] is on screen. */
    fun await(matcher: SemanticsMatcher, timeout: Long = 20_000): SemanticsNodeInteraction {
        awaitState("shown: ${matcher.description}", timeout) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(matcher)[0]
    }

    fun awaitText(text: String, substring: Boolean = false) = await(hasText(text, substring = substring))
    fun awaitLabel(label: String) = await(hasContentDescription(label))

    /** Waits for a condition of the app's state, letting the main looper run. */
    fun awaitState(what: String, timeout: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Still not: $what" }
            settle()
            compose.waitForIdle()
        }
    }

    // Background work resumes on the main looper or, for the screens' own coroutines, on the test's
    // frame clock; both clocks move on with real time, so the app's short waits pass as they would.
    private fun settle() {
        Thread.sleep(20)
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS)
        compose.mainClock.advanceTimeByFrame()
    }

    /** Moves the app's clock on, as time passing would (the computers poll, retries). */
    fun pass(time: Duration) = repeat(time.seconds.toInt()) { ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS) }

    /** The first view of [type] in any of the app's windows (the activity, dialogs, sheets). */
    inline fun <reified T : View> findView(): T =
        @Suppress("UNCHECKED_CAST") (WindowManagerGlobal.getInstance().windowViews as List<View>).flatMap(::views).filterIsInstance<T>().first()

    fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}

/**
 * Robolectric empties the main looper between tests. Compose's UI dispatcher is static, so it must
 * not be left waiting on a message or frame that would then never come: the outermost rule lets
 * them run once everything else has finished.
 */
class MainLooperDrain : ExternalResource() {
    override fun after() = repeat(10) { ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS) }
}
