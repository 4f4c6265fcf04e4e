/*
 * Checks task notices end to end: a task finishing while the app is open posts one and tapping it
 * opens that task, a push from the messaging service is shown only for the account saved at
 * registration, and a debug address goes straight to a computer. Notices are read from the shadow
 * NotificationManager, and a tap is replayed by delivering the Intent saved in the notice's
 * PendingIntent.
 */
package com.brivafen.mobile

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest : AppHarness() {
    /**
     * A getter, so each read returns the notices posted so far rather than a list taken once.
     */
    private val notices get() = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun aFinishedTaskNotifiesAndItsNoticeOpensIt() {
        connect("Fix login" to "app")
        compose.onNodeWithContentDescription("Workspace options").performClick()
        compose.onNodeWithText("Task notifications").performClick()
        compose.onNodeWithText("Enable task updates").performClick()
        // Matches a phrase from the settings shown once updates are on while the app is open.
        awaitText("Updates while the app is open", substring = true)
        compose.onNodeWithText("Done").performClick()
        taskRow("Fix login").performClick()
        awaitState("ready to send") { store.selectionReady }
        sendMessage("Tidy up")
        awaitState("a notice") { notices.isNotEmpty() }
        // single fails if the finished task posted more than one notice.
        val notice = notices.single()
        assertEquals("Task complete", shadowOf(notice).contentTitle)
        // Tapped later, from elsewhere in the app, it opens that task.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        awaitState("the Computers page") { store.page == Page.Computers }
        deliver(shadowOf(notice.contentIntent).savedIntent)
        awaitState("the task") { store.page == Page.Conversation && store.selected?.title == "Fix login" }
    }

    @Test
    fun aPushShowsOnlyForTheRegisteredAccount() {
        launch()
        // What a successful register() leaves behind.
        activity.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", true).putBoolean("remote", true).putString("account", "acct-1").commit()
        // setupService runs the service's creation lifecycle so onMessageReceived is called on a
        // service set up as the system would.
        val service = Robolectric.setupService(WorkMessagingService::class.java)
        // Each push differs only in account and notice id; the kind is question, whose title is
        // checked below.
        fun push(account: String, notice: String) = service.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf(
            "accountId" to account, "hostId" to "0f8fad5b-d9cb-469f-a165-70867728950e", "sessionId" to "ses_abc", "noticeId" to notice, "kind" to "question",
        )).build())
        // acct-2 differs from the saved acct-1, so no notice may be posted.
        push("acct-2", "n1")
        assertEquals(0, notices.size)
        push("acct-1", "n2")
        assertEquals("Your agent has a question", shadowOf(notices.single()).contentTitle)
    }

    @Test
    fun aDebugConnectionGoesStraightToAComputer() {
        standIns.debugHost.addSession("Local work")
        launch()
        store.useDebugConnection(standIns.debugUrl)
        awaitText("Local work")
        // A debug connection lands on the Tasks page without passing through Computers.
        assertEquals(Page.Tasks, store.page)
    }
}
