/*
 * Holds the fixed pieces of UI for the app's screens as composable lambdas in one singleton
 * object, so screen code can pass them into slot parameters instead of writing inline lambdas.
 * Each val is built once, when the object initialises, and every read returns that same instance.
 * The receiver type of each lambda decides where it fits: RowScope content for Material button
 * slots, LazyItemScope content for LazyColumn items, and plain no-receiver lambdas for icon,
 * label, title and placeholder slots. None takes parameters or keeps state, so they can be used in
 * any order.
 */
package com.brivafen.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Because the object is a singleton, a screen that passes one of these vals hands Compose the same
 * reference on every recomposition, so that slot argument compares equal from one pass to the
 * next.
 */
internal object ScreensLambdas {
    val filesOnComputerText: @Composable () -> Unit = @Composable {
        Text("Files on computer")
    }
    val folderIcon: @Composable () -> Unit = @Composable {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it and only text elsewhere in the slot is announced.
        Icon(Icons.Outlined.Folder, contentDescription = null)
    }
    val terminalIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Terminal, contentDescription = null)
    }
    val changeProjectText: @Composable () -> Unit = @Composable {
        Text("Change project")
    }
    val liveTerminalText: @Composable () -> Unit = @Composable {
        Text("Live terminal")
    }
    val aboutText: @Composable () -> Unit = @Composable {
        Text("About BrokenCode")
    }
    val remoteConnectionsText: @Composable () -> Unit = @Composable {
        Text("Remote connections")
    }
    val refreshText: @Composable () -> Unit = @Composable {
        Text("Refresh")
    }
    val taskNotificationsText: @Composable () -> Unit = @Composable {
        Text("Task notifications")
    }
    val newTaskIcon: @Composable () -> Unit = @Composable {
        // Unlike the folder and terminal icons, this one carries its own description, which screen
        // readers announce when the icon has no text beside it.
        Icon(Icons.Outlined.Edit, contentDescription = "New task")
    }
    val backIcon: @Composable () -> Unit = @Composable {
        // The AutoMirrored variant flips the arrow in right-to-left layouts, so it still points
        // toward the previous screen.
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back")
    }
    /**
     * The RowScope receiver lets this be passed directly as a Button's content, where the children
     * sit left to right: icon, an 8 dp gap, then the label.
     */
    val backToCoordinatorButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Back to coordinator")
    }
    val signOutButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("Sign out")
    }
    val accountIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.PersonOutline, "Account")
    }
    val workspaceOptionsIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.MoreHoriz, "Workspace options")
    }
    val doneButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("Done")
    }
    val accountTitle: @Composable () -> Unit = @Composable {
        Text("Account")
    }
    val turnOffNotificationsButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("Turn off notifications")
    }
    val enableTaskUpdatesButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("Enable task updates")
    }
    val notificationSettingsButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("Notification settings")
    }
    val latestAndroidUpdateButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("Get the latest Android update")
    }
    val dismissErrorIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Close, "Dismiss error")
    }
    /**
     * The LazyItemScope receiver matches LazyListScope.item content, so this can be a list row on
     * its own.
     */
    val findingComputersItem: @Composable LazyItemScope.() -> Unit = @Composable {
        // CenterVertically centres the 20 dp spinner against the line height of the text, so the
        // two stay level.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 2 dp stroke keeps the ring proportionate at this small size.
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(12.dp))
            Text("Finding your computers…")
        }
    }
    val signInButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("Sign in to BrivaFen")
    }
    val howRemoteConnectionsWorkButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("How remote connections work")
    }
    /**
     * The typography is read from MaterialTheme at the point where the item is composed, so the
     * heading follows whatever theme wraps the list.
     */
    val computersHeading: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            text = "Computers",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }

    val remoteCommandText: @Composable () -> Unit = @Composable {
        // The modifier order matters: background is applied before padding, so the rounded surface
        // colour fills the 16 dp padding around the text. Reversing the two would leave the
        // padding outside the coloured box.
        Text(
            text = "brokencode remote",
            fontFamily = FontFamily.Monospace,
            modifier = Modifier
                .background(
                    color = MaterialTheme.colorScheme.surfaceContainer,
                    shape = RoundedCornerShape(12.dp)
                )
                .padding(16.dp),
        )
    }
    val connectFirstComputerItem: @Composable LazyItemScope.() -> Unit = @Composable {
        // spacedBy puts 12 dp only between neighbouring children, not before the first or after
        // the last. With four children that is three gaps, 36 dp in total.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Connect your first computer", style = MaterialTheme.typography.titleMedium)
            Text(
                "On your Mac, Windows, or Linux computer, open a terminal and run:",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The command is invoked inside a SelectionContainer so the user can long-press and
            // copy it rather than retype it. Changing the text in remoteCommandText changes the
            // command shown here.
            SelectionContainer { remoteCommandText() }
            Text(
                "Sign in to the same account, or enter the connection code below.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    val useCodeOrQrButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Outlined.QrCodeScanner, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Use a code or QR")
    }
    val keepComputerAwakeNote: @Composable LazyItemScope.() -> Unit = @Composable {
        // onSurfaceVariant gives this note lower emphasis than the default text colour. Like the
        // other theme reads, it is resolved where the note is composed.
        Text(
            text = "Your computer does the work in its local folders. Keep it awake and connected to follow along here.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    val refreshComputersButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Outlined.Refresh, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Refresh computers")
    }
    /**
     * Meant for a text field's label slot, which Material shows inside the field when it is empty
     * and moves above the field once it is focused or filled.
     */
    val connectionCodeLabel: @Composable () -> Unit = @Composable { Text("Connection code") }
    /**
     * A placeholder is drawn only while the field is empty and is never part of the field's value.
     */
    val connectionCodePlaceholder: @Composable () -> Unit = @Composable { Text("ABCD-EFGH") }
    val scanQrCodeButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Outlined.QrCodeScanner, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Scan QR code")
    }
    val connectComputerButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Connect computer") }
    val searchTasksPlaceholder: @Composable () -> Unit = @Composable { Text("Search tasks") }
    val searchTasksIcon: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.Search, contentDescription = null) }
    /**
     * The two calls are separated by a semicolon and run in order, so the row shows the icon first
     * and the text after it.
     */
    val newTaskButtonContent: @Composable RowScope.() -> Unit = @Composable { Icon(Icons.Outlined.Add, contentDescription = null); Text("New task") }
    /**
     * The icon, an 8 dp spacer and the text are three statements on one line, laid out in that
     * order by the row.
     */
    val openFolderButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            Icons.Outlined.Folder,
            contentDescription = null
        ); Spacer(Modifier.width(8.dp)); Text("Open folder")
    }
    val loadingTasksItem: @Composable LazyItemScope.() -> Unit = @Composable {
        // Padding comes before size, so the indicator is drawn at 24 dp inside 20 dp of padding on
        // each side: 20 + 24 + 20 gives a 64 dp square item.
        CircularProgressIndicator(Modifier.padding(20.dp).size(24.dp))
    }
    val noTasksItem: @Composable LazyItemScope.() -> Unit = @Composable {
        // The horizontal padding of 0 dp adds nothing, so the text keeps the list's own side
        // insets and only gains 24 dp above and below.
        Text(
            "Choose a local folder and start a task. Your computer’s existing tasks will appear here too.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 24.dp),
        )
    }
    val loadMoreTasksButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Load more tasks") }
    val loadEarlierMessagesButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            "Load earlier messages",
        )
    }
    val findBugsLabel: @Composable () -> Unit = @Composable { Text("Find bugs") }
    val buildFeatureLabel: @Composable () -> Unit = @Composable { Text("Build a feature") }
    val declineButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Decline") }
    val allowOnceButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Allow once") }
    /**
     * This icon has no text beside it, so its description is what screen readers announce for the
     * control.
     */
    val jumpToLatestIcon: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.ArrowDownward, contentDescription = "Jump to latest message") }
    val messagePlaceholder: @Composable () -> Unit = @Composable { Text("Message BrokenCode…") }
    /**
     * The Add glyph is the same one used in newTaskButtonContent, but here it has its own
     * description because it appears without a label.
     */
    val chooseAgentIcon: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.Add, contentDescription = "Choose agent or connect") }
    /**
     * This has the same text as remoteConnectionsText but is a separate instance, so editing one label
     * does not change the other.
     */
    val agentMenuRemoteConnectionsText: @Composable () -> Unit = @Composable { Text("Remote connections") }
    /**
     * Stop, like the other icon-only controls below, carries a contentDescription so screen
     * readers can name the action.
     */
    val stopTaskIcon: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.Stop, contentDescription = "Stop task") }
    val refreshModelsIcon: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.Refresh, contentDescription = "Refresh models") }
    /**
     * Uses bodyMedium where the other notes use bodySmall, so this note is drawn one step larger.
     */
    val modelsInSyncNote: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            "Models and modes from your computer stay in sync.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    val searchModelsPlaceholder: @Composable () -> Unit = @Composable { Text("Search models") }
    val searchModelsIcon: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.Search, contentDescription = null) }
    /**
     * The note's wording is plain text; nothing here reads the mode or token use it describes.
     */
    val ultraModeNote: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            "Ultra coordinates component work, integration, and an independent review. Uses more tokens.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    val connectProviderNote: @Composable LazyItemScope.() -> Unit = @Composable {
        // The command named here and "brokencode remote" in remoteCommandText are both plain text,
        // so nothing checks them against the real command-line tool.
        Text("Connect a provider on your computer with brokencode auth login, then refresh.")
    }
    /**
     * Label for the answer input; it follows the same label-slot behaviour as connectionCodeLabel.
     */
    val yourAnswerLabel: @Composable () -> Unit = @Composable { Text("Your answer") }
    val sendAnswerButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Send answer") }
    /**
     * Close and Reload use the same Close and Refresh glyphs as dismissErrorIcon and
     * refreshModelsIcon, and only their descriptions tell them apart for screen readers.
     */
    val closeSignInIcon: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.Close, contentDescription = "Close sign-in") }
    val reloadSignInIcon: @Composable () -> Unit = @Composable { Icon(Icons.Outlined.Refresh, contentDescription = "Reload sign-in") }
    /**
     * RowScope content, so it can be passed directly to a Button in the same way as the other
     * button texts.
     */
    val tryAgainButtonText: @Composable RowScope.() -> Unit = @Composable { Text("Try again") }
}
