/*
 * Hosts the Compose UI and ties it to a Workspace view model, which holds the app state. Lifecycle
 * callbacks forward to the workspace's start and pause. Each incoming intent passes through
 * handle, which may follow a notification destination from extras. handle then reads the data URI
 * as either an OAuth callback or a pairing link, and sets workspace flags that the UI reads to
 * open the login or pairing screens.
 */
package com.brivafen.mobile

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {
    /**
     * viewModels returns the same Workspace when the activity is recreated, so state set from
     * intents outlives rotation.
     */
    private val workspace: Workspace by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The launch intent is handled only on a fresh start, because on recreation the retained
        // workspace already holds its effects.
        if (savedInstanceState == null) {
            handle(intent)
        }
        setContent {
            val system = isSystemInDarkTheme()
            // The scheme follows the system dark setting and is rebuilt when that setting changes
            // during composition.
            val colors = if (system) {
                darkColorScheme(
                    primary = Color.White, onPrimary = Color.Black, primaryContainer = Color(0xFF383838),
                    onPrimaryContainer = Color.White, secondary = Color(0xFFBDBDBD),
                    secondaryContainer = Color(0xFF383838), onSecondaryContainer = Color.White,
                    background = Color(0xFF101010), onBackground = Color.White,
                    surface = Color(0xFF101010), onSurface = Color.White,
                    surfaceVariant = Color(0xFF303030), onSurfaceVariant = Color(0xFFB6B6B6),
                    surfaceTint = Color.Transparent,
                    outline = Color(0xFF858585), outlineVariant = Color(0xFF444444),
                    surfaceContainer = Color(0xFF1C1C1C), surfaceContainerHigh = Color(0xFF252525),
                    surfaceContainerHighest = Color(0xFF303030), surfaceContainerLow = Color(0xFF161616),
                    surfaceContainerLowest = Color(0xFF0B0B0B)
                )
            } else {
                lightColorScheme(
                    primary = Color(0xFF171717), onPrimary = Color.White, primaryContainer = Color(0xFFE5E5E5),
                    onPrimaryContainer = Color(0xFF171717), secondary = Color(0xFF616161),
                    secondaryContainer = Color(0xFFE5E5E5), onSecondaryContainer = Color(0xFF171717),
                    background = Color.White, onBackground = Color(0xFF171717),
                    surface = Color.White, onSurface = Color(0xFF171717),
                    surfaceVariant = Color(0xFFEEEEEE), onSurfaceVariant = Color(0xFF616161),
                    surfaceTint = Color.Transparent,
                    outline = Color(0xFF888888), outlineVariant = Color(0xFFCCCCCC),
                    surfaceContainer = Color(0xFFF5F5F5), surfaceContainerHigh = Color(0xFFEEEEEE),
                    surfaceContainerHighest = Color(0xFFE5E5E5), surfaceContainerLow = Color(0xFFFAFAFA),
                    surfaceContainerLowest = Color.White
                )
            }
            MaterialTheme(colorScheme = colors) { BrokenCodeApp(workspace) }
        }
    }

    override fun onStart() { super.onStart(); workspace.start() }
    /**
     * The workspace is paused before super.onStop, the reverse of the order used in onStart.
     */
    override fun onStop() { workspace.pause(); super.onStop() }
    /**
     * setIntent makes later reads of intent return this newest one rather than the launch intent.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); handle(intent) }

    private fun handle(intent: Intent) {
        // A null result from parse means no destination, and handling then moves on to the data
        // URI.
        val destination = WorkDestination.parse(
            intent.getStringExtra("workHost"),
            intent.getStringExtra("workSession"),
        )
        if (destination != null) workspace.followNotification(destination)
        // Intents without a data URI stop here, after any notification destination has been
        // followed.
        val data = intent.data ?: return
        // An OAuth callback takes precedence over a pairing link
        val loginReturn = workspace.account.completeOAuth(data)
        // A non-null result means the URI was an OAuth callback, so the login screen opens with it
        // and pairing is skipped.
        if (loginReturn != null) {
            workspace.loginReturn = loginReturn
            workspace.showLogin = true
            return
        }
        // Only URIs with scheme "brokencode" and host "remote" are treated as pairing links; a
        // null code from pairingCode changes nothing.
        if (data.scheme == "brokencode" && data.host == "remote") {
            pairingCode(data.toString())?.let { code ->
                workspace.pairCode = code
                workspace.showPairing = true
                // Pairing stays requested even when signed out, so both the pairing and login
                // flags can be true at once.
                if (!workspace.authenticated) workspace.showLogin = true
            }
        }
    }
}
