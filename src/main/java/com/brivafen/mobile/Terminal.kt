/*
 * Shows a live remote terminal for the workspace's api and directory, with a status header, an
 * options menu, the terminal view, a row of special-key buttons and an error notice. One
 * RemoteTerminal is built per api and directory pair, and one RemoteTerminalView per terminal. The
 * terminal is started when it enters composition, and when it leaves it is stopped and its output
 * and reset hooks are cleared. Creating and closing terminals go through store.action, and closing
 * first needs confirmation in a dialog.
 */
package com.brivafen.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun TerminalScreen(store: Workspace) {
    // With no api on the workspace, nothing is rendered.
    val api = store.api ?: return
    val scope = rememberCoroutineScope()
    // Keyed on api and directory, so changing either builds a new terminal, which in turn re-keys
    // the view, the start effect and the dispose effect below. The scope belongs to this
    // composition, so coroutines launched in it are cancelled when the screen leaves.
    val terminal = remember(api, store.directory) { RemoteTerminal(api, store.directory, scope) }
    val context = LocalContext.current
    var menuExpanded by remember { mutableStateOf(false) }
    var closeDialogShown by remember { mutableStateOf(false) }
    // Remembered per terminal, so recompositions reuse one view and only a new terminal gets a new
    // view.
    val view = remember(terminal) { RemoteTerminalView(context, terminal) }

    // Runs start once for each terminal instance, and again only when the terminal is replaced.
    LaunchedEffect(terminal) { terminal.start() }
    // When the terminal is replaced or the screen is removed, the old instance is stopped and its
    // output and reset hooks are set to null.
    DisposableEffect(terminal) {
        onDispose {
            terminal.stop()
            terminal.output = null
            terminal.reset = null
        }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .padding(start = 20.dp, end = 8.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reads "Connecting…" until connected becomes true.
            Text(
                if (terminal.connected) "Connected" else "Connecting…",
                modifier = Modifier
                    .weight(1f)
                    .testTag("terminal-status"),
                style = MaterialTheme.typography.labelMedium,
            )
            IconButton(onClick = { menuExpanded = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = "Terminal options")
            }
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
            ) {
                // One entry per known terminal: the title falls back to "Terminal" when absent,
                // and choosing an entry attaches to that item's id.
                terminal.terminals.forEach { item ->
                    DropdownMenuItem(
                        text = { Text(item.optString("title", "Terminal")) },
                        onClick = {
                            menuExpanded = false
                            terminal.attach(item.getString("id"))
                        },
                    )
                }
                // The menu is closed before the create call is handed to store.action.
                DropdownMenuItem(
                    text = {
                        Text("New terminal")
                    },
                    onClick = {
                        menuExpanded = false
                        store.action { terminal.create() }
                    },
                )
                // Puts the view's current transcript on the clipboard as plain text labelled
                // "Terminal", replacing the existing primary clip.
                DropdownMenuItem(
                    text = {
                        Text("Copy transcript")
                    },
                    onClick = {
                        menuExpanded = false
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("Terminal", view.transcript()))
                    },
                )
                // Disabled while selected is empty; choosing it only opens the confirmation dialog
                // below.
                DropdownMenuItem(
                    text = {
                        Text("Close current terminal")
                    },
                    onClick = {
                        menuExpanded = false
                        closeDialogShown = true
                    },
                    enabled = terminal.selected.isNotEmpty(),
                )
            }
        }
        // Keyed on the view, so a replaced terminal's view takes the old one's place. The update
        // block runs on every recomposition and keeps the view disabled while the terminal is
        // still connecting.
        key(view) {
            // The factory returns the remembered view instead of inflating a new one, so the same
            // instance survives recomposition.
            AndroidView(
                factory = { view },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .testTag("live-terminal"),
                update = { terminalView -> terminalView.isEnabled = terminal.connected },
            )
        }
        // The six buttons split the width equally and stay disabled until connected. The arrows
        // send the ANSI cursor-up and cursor-down sequences (ESC [ A, ESC [ B), Ctrl C sends byte
        // 3, and Return sends a carriage return rather than a line feed.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // Special keys, sent to the terminal as raw input sequences
            listOf(
                "Esc" to "\u001b",
                "Tab" to "\t",
                "Ctrl C" to "\u0003",
                "↑" to "\u001B[A",
                "↓" to "\u001B[B",
                "Return" to "\r",
            ).forEach { (label, sequence) ->
                TextButton(
                    onClick = { terminal.write(sequence) },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                    enabled = terminal.connected,
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text(label, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // Shown only while error is non-null; dismissing sets it back to null, which hides the
        // notice.
        terminal.error?.let { error ->
            ErrorNotice(error, onDismiss = { terminal.error = null })
        }
    }
    // Drawn outside the Column so it overlays the screen. Cancel or an outside dismiss only hides
    // it, while Close hides it and then passes the close call to store.action.
    if (closeDialogShown) {
        AlertDialog(
            onDismissRequest = { closeDialogShown = false },
            title = { Text("Close this terminal?") },
            text = { Text("The terminal process and its unsent input will stop.") },
            dismissButton = {
                TextButton(onClick = { closeDialogShown = false }) { Text("Cancel") }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        closeDialogShown = false
                        store.action { terminal.close() }
                    },
                ) { Text("Close") }
            },
        )
    }
}
