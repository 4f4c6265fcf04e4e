package com.brivafen.mobile

import android.content.ClipboardManager
import android.content.Context
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TerminalTest : AppHarness() {
    @Test
    fun runsCommandsInTheComputersShell() {
        connect()
        compose.onNodeWithContentDescription("Workspace options").performClick()
        compose.onNodeWithText("Live terminal").performClick()
        awaitText("Connected")
        val view = findView<RemoteTerminalView>()
        // Typed on the keyboard, then the Return key below the terminal.
        view.onCreateInputConnection(EditorInfo()).commitText("echo hi", 1)
        compose.onNodeWithText("Return").performClick()
        awaitState("the shell's answer") { view.transcript().lines().any { it.trim() == "hi" } }
        // A healthy connection stays open past the 8 s the app gives a new one to come up.
        compose.mainClock.advanceTimeBy(9_000)
        compose.onNodeWithText("Connected").assertExists()
        // A second terminal, the transcript copied, and the current terminal closed after asking.
        compose.onNodeWithContentDescription("Terminal options").performClick()
        compose.onNodeWithText("New terminal").performClick()
        awaitState("two terminals") { host.terminalCount == 2 }
        awaitText("Connected")
        compose.onNodeWithContentDescription("Terminal options").performClick()
        compose.onNodeWithText("Copy transcript").performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(view.transcript(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        compose.onNodeWithContentDescription("Terminal options").performClick()
        compose.onNodeWithText("Close current terminal").performClick()
        compose.onNodeWithText("Close").performClick()
        awaitState("one terminal left") { host.terminalCount == 1 }
        // The folder changes under the shown screen: the new terminal's view takes its place.
        store.directory = host.home.resolve("site").apply { mkdirs() }.path
        awaitState("the new terminal's view") { findView<RemoteTerminalView>() !== view }
        val shown = findView<RemoteTerminalView>()
        awaitText("Connected")
        shown.onCreateInputConnection(EditorInfo()).commitText("echo there", 1)
        compose.onNodeWithText("Return").performClick()
        awaitState("the new shell's answer") { shown.transcript().lines().any { it.trim() == "there" } }
        assertTrue(store.error == null)
    }
}
