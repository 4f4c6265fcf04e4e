package com.brivafen.mobile

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkTest : AppHarness() {
    private lateinit var host: AgentHost

    /** Signs in, opens the app and connects to the computer "Desk" with [tasks] in their folders. */
    private fun connect(vararg tasks: Pair<String, String>): Map<String, AgentHost.Task> {
        signIn()
        host = standIns.addComputer("person@example.com", "Desk")
        val made = tasks.associate { (title, folder) -> title to host.addSession(title, File(host.home, folder).apply { mkdirs() }.path) }
        launch()
        awaitText("Desk").performClick()
        awaitState("the Tasks page") { store.page == Page.Tasks && !store.loading }
        return made
    }

    private fun taskRow(title: String) = await(hasTestTag("task-" + store.tasks.first { it.title == title }.id))

    @Test
    fun connectsStreamsAndRenewsTheRelaySession() {
        connect("Fix login" to "app")
        awaitText("Fix login")
        // A task started on the computer arrives through the event stream.
        host.addSession("Started on the computer", host.home.path)
        awaitText("Started on the computer")
        // The relay session ends; the next request renews it and goes on without an error.
        standIns.expireRelaySessions()
        host.addSession("After renewal", host.home.path)
        awaitText("After renewal")
        assertNull(store.error)
    }

    @Test
    fun tasksGroupByProjectRunningFirstAndFilter() {
        val tasks = connect("Alpha one" to "alpha", "Alpha two" to "alpha", "Beta one" to "beta")
        tasks.getValue("Beta one").busy = true
        compose.onNodeWithContentDescription("Workspace options").performClick()
        compose.onNodeWithText("Refresh").performClick()
        await(hasTestTag("task-" + tasks.getValue("Beta one").id) and hasAnyDescendant(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)))
        val headers = compose.onAllNodes(hasText("alpha") or hasText("beta")).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }
        assertEquals(listOf("beta", "alpha"), headers)
        compose.onNodeWithText("Search tasks").performTextInput("two")
        awaitState("only the match") { compose.onAllNodes(hasText("Alpha one")).fetchSemanticsNodes().isEmpty() }
        taskRow("Alpha two").performClick()
        awaitState("the task opens") { store.page == Page.Conversation && store.selected?.title == "Alpha two" }
    }

    @Test
    fun sendsMessagesCommandsAndKeepsDrafts() {
        connect("Fix login" to "app")
        taskRow("Fix login").performClick()
        awaitState("ready to send") { store.selectionReady }
        compose.onNodeWithContentDescription("Send").assertIsNotEnabled()
        compose.onNodeWithText("Message BrokenCode…").performTextInput("Check the form")
        compose.onNodeWithContentDescription("Send").performClick()
        awaitText("> Check the form", substring = true)
        assertEquals("", store.draft)
        // A listed command goes to the command endpoint.
        compose.onNodeWithText("Message BrokenCode…").performTextInput("/review src")
        compose.onNodeWithContentDescription("Send").performClick()
        awaitState("the reply") { store.messages.size == 4 }
        awaitLabel("Jump to latest message").performClick()
        awaitText("Ran /review with: src", substring = true)
        // A draft outlives the activity; the app comes back to the last computer and its selected task.
        compose.onNodeWithText("Message BrokenCode…").performTextInput("half a thought")
        stopAll(keepServer = true)
        launch()
        awaitText("half a thought")
        assertEquals("Fix login", store.selected?.title)
    }
}
