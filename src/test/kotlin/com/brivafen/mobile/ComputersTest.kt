package com.brivafen.mobile

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComputersTest : AppHarness() {
    @Test
    fun listsComputersOnlineFirstAndPolls() {
        signIn()
        standIns.addComputer("person@example.com", "Attic", online = false)
        standIns.addComputer("person@example.com", "Desk")
        launch()
        awaitText("Desk")
        val names = compose.onAllNodes(hasText("Attic") or hasText("Desk")).fetchSemanticsNodes().map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
        assertEquals(listOf("Desk", "Attic"), names)
        // A computer linked meanwhile shows on the next poll, 15 s later.
        standIns.addComputer("person@example.com", "Laptop")
        pass(Duration.ofSeconds(16))
        awaitText("Laptop")
    }

    @Test
    fun pairsAComputerByCode() {
        signIn()
        launch()
        awaitText("Connect your first computer")
        compose.onNodeWithText("Use a code or QR").performClick()
        compose.onNodeWithText("Connection code").performTextInput("ABCD-EF")
        compose.onNodeWithText("Connect computer").assertIsNotEnabled()
        val code = standIns.pairingCode("Studio")
        compose.onNodeWithText("Connection code").performTextReplacement(code.lowercase().chunked(4).joinToString("-"))
        compose.onNodeWithText("Connect computer").performClick()
        awaitText("Studio")
        assertTrue(!store.showPairing)
    }
}
