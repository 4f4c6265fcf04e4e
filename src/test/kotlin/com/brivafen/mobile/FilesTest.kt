/*
 * Exercises the remote file browser against a host whose home folder is a real directory, so each
 * change the app makes is checked on disk and each change on disk is watched for in the app. The
 * single test walks one session in order: listing, descending and climbing, making a folder,
 * refusing a binary file, saving text, meeting a conflicting edit on disk, discarding unsaved
 * edits and starting a task in the folder shown.
 */
package com.brivafen.mobile

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilesTest : AppHarness() {
    @Test
    fun browsesMakesAFolderAndEditsAFile() {
        // Files are written after connect, under host.home, the folder whose contents the browser
        // lists first.
        connect()
        File(host.home, "notes.txt").writeText("first line")
        File(host.home, "src").mkdir()
        File(host.home, "src/Main.kt").writeText("fun main() {}")
        // A zero byte in the middle makes this file binary, as FileContent.decode refuses content
        // with a NUL byte.
        File(host.home, "image.bin").writeBytes(byteArrayOf(1, 0, 2))
        compose.onNodeWithContentDescription("Workspace options").performClick()
        compose.onNodeWithText("Files on computer").performClick()
        awaitText("notes.txt")
        val rows = compose.onAllNodes(hasText("src") or hasText("notes.txt") or hasText("image.bin")).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }
        // The folder comes first and the files follow by name, so src leads and image.bin precedes
        // notes.txt.
        assertEquals(listOf("src", "image.bin", "notes.txt"), rows)
        compose.onNodeWithText("src").performClick()
        awaitText("Main.kt")
        compose.onNodeWithContentDescription("Parent folder").performClick()
        awaitText("notes.txt")
        // A new folder.
        compose.onNodeWithContentDescription("Create local folder").performClick()
        compose.onNodeWithText("Folder name").performTextInput("docs")
        compose.onNodeWithText("Create").performClick()
        // Done only when docs exists on disk, the name field has closed and docs is listed.
        awaitState("the folder made and listed") {
            File(host.home, "docs").isDirectory && compose.onAllNodes(hasText("Folder name")).fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodes(hasText("docs")).fetchSemanticsNodes().isNotEmpty()
        }
        // A binary file can't be edited.
        compose.onNodeWithText("image.bin").performClick()
        awaitText("This file is binary or too large for the text editor.")
        compose.onNodeWithText("Close").performClick()
        // A text file is edited and saved; a change made on the computer meanwhile is not overwritten.
        awaitText("notes.txt").performClick()
        // Finds the editor by its editable text rather than a label, so the file name shown
        // elsewhere does not match.
        await(hasSetTextAction() and hasText("first line")).performTextReplacement("second line")
        compose.onNodeWithText("Save").performClick()
        // Saved once the computer has it and the editor takes saves again.
        awaitState("saved") {
            File(host.home, "notes.txt").readText() == "second line" && compose.onAllNodes(hasText("Save") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        // The file changes on disk after the last save, so the next save must be refused rather
        // than overwrite it.
        File(host.home, "notes.txt").writeText("changed elsewhere")
        await(hasSetTextAction() and hasText("second line")).performTextReplacement("third line")
        compose.onNodeWithText("Save").performClick()
        awaitText("This file changed on your computer", substring = true)
        // The refused save leaves the disk content as the outside change left it.
        assertEquals("changed elsewhere", File(host.home, "notes.txt").readText())
        // Unsaved edits ask before closing.
        compose.onNodeWithText("Close").performClick()
        // The first Close is cancelled with Keep editing; the second is confirmed with Discard
        // changes.
        compose.onNodeWithText("Keep editing").performClick()
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Discard changes").performClick()
        // The folder shown starts a task there.
        awaitText("Use this local folder").performClick()
        // A new task starts with no selected task and takes the browsed folder as its directory.
        awaitState("a new task in the folder") { store.page == Page.Conversation && store.selected == null && store.directory == host.home.path }
    }
}
