/*
 * Covers work on a connected computer: the event stream and relay renewal, task grouping and
 * search, messages, commands and drafts, answering permissions and questions, stopping a task, new
 * tasks with a chosen agent, model and mode, following the computer to another session, and back
 * navigation. connect seeds title-to-project pairs and returns the tasks keyed by title, while
 * host stands in for the computer, so tests change it directly and wait for the app to catch up.
 */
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
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkTest : AppHarness() {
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
        // Renewal must leave no error in the store.
        assertNull(store.error)
    }

    @Test
    fun renewalRefusesAnotherAccount() {
        connect("Fix login" to "app")
        // Signing in as another email before expiry makes the renewal come from a different
        // account.
        signIn("someone.else@example.com")
        standIns.expireRelaySessions()
        compose.onNodeWithContentDescription("Workspace options").performClick()
        // Refresh forces a request, which meets the expired relay session.
        compose.onNodeWithText("Refresh").performClick()
        awaitText("Sign in to the same BrivaFen account to reconnect.")
    }

    @Test
    fun tasksGroupByProjectRunningFirstAndFilter() {
        val tasks = connect("Alpha one" to "alpha", "Alpha two" to "alpha", "Beta one" to "beta")
        // Beta one is marked busy on the host, seen by the app only after the refresh.
        tasks.getValue("Beta one").busy = true
        compose.onNodeWithContentDescription("Workspace options").performClick()
        compose.onNodeWithText("Refresh").performClick()
        // Waits for the progress indicator inside the Beta one row, so the refresh has landed
        // before the order is read.
        await(hasTestTag("task-" + tasks.getValue("Beta one").id) and hasAnyDescendant(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)))
        val headers = compose.onAllNodes(hasText("alpha") or hasText("beta")).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }
        // beta leads though alpha was seeded first, because it holds the running task.
        assertEquals(listOf("beta", "alpha"), headers)
        compose.onNodeWithText("Search tasks").performTextInput("two")
        // Searching two hides Alpha one and leaves Alpha two to open.
        awaitState("only the match") { compose.onAllNodes(hasText("Alpha one")).fetchSemanticsNodes().isEmpty() }
        taskRow("Alpha two").performClick()
        awaitState("the task opens") { store.page == Page.Conversation && store.selected?.title == "Alpha two" }
    }

    @Test
    fun sendsMessagesCommandsAndKeepsDrafts() {
        connect("Fix login" to "app")
        taskRow("Fix login").performClick()
        awaitState("ready to send") { store.selectionReady }
        // Send stays disabled while the draft is empty.
        compose.onNodeWithContentDescription("Send").assertIsNotEnabled()
        sendMessage("Check the form")
        awaitText("> Check the form", substring = true)
        // Sending clears the draft.
        assertEquals("", store.draft)
        // A listed command goes to the command endpoint.
        sendMessage("/review src")
        // Two sends, each answered, make four messages.
        awaitState("the reply") { store.messages.size == 4 }
        // The reply is brought into view with Jump to latest message before its text is looked
        // for.
        awaitLabel("Jump to latest message").performClick()
        awaitText("Ran /review with: src", substring = true)
        // A draft outlives the activity; the app comes back to the last computer and its selected task.
        compose.onNodeWithText("Message BrokenCode…").performTextInput("half a thought")
        stopAll(keepServer = true)
        launch()
        awaitText("half a thought")
        assertEquals("Fix login", store.selected?.title)
    }

    @Test
    fun answersRequestsAndStopsATask() {
        val tasks = connect("Fix login" to "app", "Tidy up" to "app")
        val task = tasks.getValue("Fix login")
        taskRow("Fix login").performClick()
        awaitState("ready to send") { store.selectionReady }
        // Requests are raised on the host while the task is open; Allow once is recorded as once.
        val permission = host.askPermission(task.id, "edit", listOf("src/flags.kt"))
        awaitText("edit: src/flags.kt")
        compose.onNodeWithText("Allow once").performClick()
        awaitState("the permission answered") { host.replies[permission] == "once" && store.permissions.isEmpty() }
        val question = host.askQuestion(task.id, "Which shells?", listOf("bash", "zsh", "fish"), multiple = true)
        awaitText("bash").performClick()
        compose.onNodeWithText("fish").performClick()
        // The typed text is added to the picked options as one more answer.
        compose.onNodeWithText("Your answer").performTextInput("and dash")
        // Another task's activity reloads the requests; what was picked stays.
        val shown = store.questions
        // An update for a different task reloads the requests, so store.questions becomes a new
        // instance while the picks stay.
        host.publish("message.updated", org.json.JSONObject().put("info", org.json.JSONObject().put("sessionID", tasks.getValue("Tidy up").id)))
        awaitState("the requests reloaded") { store.questions !== shown }
        compose.onNodeWithText("Send answer").performClick()
        // Answers are a list per question: bash, fish and the typed text, in that order.
        awaitState("the question answered") { host.replies[question].toString() == JSONArray(listOf(listOf("bash", "fish", "and dash"))).toString() }
        // A running task stops on request.
        host.holdReplies = true
        sendMessage("Rewrite everything")
        awaitLabel("Stop task").performClick()
        // Stopping ends the last message with an error text and clears busy.
        awaitState("stopped") { store.messages.lastOrNull()?.error == "The task was stopped." && !store.busy }
    }

    @Test
    fun newTaskWithChosenAgentModelAndMode() {
        connect("Fix login" to "app")
        // More than one New task control exists, so the first is taken.
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("New task"))[0].performClick()
        awaitText("Find bugs")
        compose.onNodeWithContentDescription("Choose agent or connect").performClick()
        // Chooses the plan agent; the model label then reads Echo · Default and is tapped to pick
        // a mode.
        compose.onNodeWithText("plan").performClick()
        awaitText("Echo · Default").performClick()
        awaitText("High").performClick()
        awaitText("Echo · High")
        // Switching the model to Quote sets the mode back to Default.
        compose.onNodeWithText("Quote").performClick()
        awaitText("Quote · Default")
        sendMessage("Build it")
        // The first message creates the task on the host, titled with that message.
        awaitState("a new task on the computer") { host.tasks.values.any { it.info.optString("title") == "Build it" } }
        // The host's reply names the agent and model used, proving both choices were sent.
        awaitText("Received by the plan agent with local/quote.", substring = true)
        assertEquals("Build it", store.selected?.title)
        // "/remote" goes back to the computers.
        sendMessage("/remote")
        awaitState("the Computers page") { store.page == Page.Computers }
    }

    @Test
    fun followsTheComputerToATeamMemberAndBack() {
        val tasks = connect("Coordinator" to "app")
        val coordinator = tasks.getValue("Coordinator")
        // A child of the coordinator in the same folder.
        val member = host.addSession("Member", coordinator.info.getString("directory"), parentID = coordinator.id)
        // 101 messages, enough that older ones wait behind Load earlier messages.
        repeat(101) { member.messages += org.json.JSONObject("""{"info":{"id":"msg_$it","role":"user"},"parts":[{"id":"prt_$it","messageID":"msg_$it","type":"text","text":"Note $it"}]}""") }
        // The computer's own screen switches to the member; the app follows.
        host.publish("tui.session.select", org.json.JSONObject().put("sessionID", member.id))
        awaitText("Load earlier messages").performClick()
        // All 101 are loaded and none older remain.
        awaitState("all messages") { store.messages.size == 101 && !store.hasOlder }
        compose.onNodeWithText("Back to coordinator").performClick()
        awaitState("the coordinator") { store.selected?.id == coordinator.id }
    }

    @Test
    fun backGoesThroughThePages() {
        connect("Fix login" to "app")
        taskRow("Fix login").performClick()
        awaitState("the conversation") { store.page == Page.Conversation }
        // System back leaves the conversation for Tasks, and the on-screen Back then reaches
        // Computers.
        activity.onBackPressedDispatcher.onBackPressed()
        awaitState("the Tasks page") { store.page == Page.Tasks }
        compose.onNodeWithContentDescription("Back").performClick()
        awaitText("Refresh computers")
        assertEquals(Page.Computers, store.page)
    }
}
