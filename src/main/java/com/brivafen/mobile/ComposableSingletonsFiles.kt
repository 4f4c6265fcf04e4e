/*
 * Holds fixed composable lambdas for icons, button labels and dialog text; each is created once at
 * file initialization, so callers reuse one instance per slot instead of allocating a new lambda
 * on every recomposition.
 */
package com.brivafen.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The content description is what screen readers announce, since an icon shows no text of its own.
 */
internal val homeIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Outlined.Home, contentDescription = "Home folder")
}

internal val parentFolderIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Outlined.ArrowUpward, contentDescription = "Parent folder")
}

internal val refreshIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Outlined.Refresh, contentDescription = "Refresh files")
}

internal val createLocalFolderIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Outlined.CreateNewFolder, contentDescription = "Create local folder")
}

/**
 * The RowScope receiver matches the content slot type of Material 3 buttons, so this lambda can be
 * passed straight in as button content.
 */
internal val useLocalFolderButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Use this local folder")
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Cancel")
}

internal val newFolderText: @Composable () -> Unit = @Composable {
    Text("New folder")
}

internal val folderNameLabel: @Composable () -> Unit = @Composable {
    Text("Folder name")
}

internal val closeButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Close")
}

internal val discardChangesText: @Composable RowScope.() -> Unit = @Composable {
    Text("Discard changes")
}

internal val keepEditingText: @Composable RowScope.() -> Unit = @Composable {
    Text("Keep editing")
}

/**
 * Title and message below take no receiver, so they fit plain composable slots such as a dialog's
 * title and text.
 */
internal val discardUnsavedChangesTitle: @Composable () -> Unit = @Composable {
    Text("Discard unsaved changes?")
}

internal val unsavedChangesMessage: @Composable () -> Unit = @Composable {
    Text("Your changes have not been saved to the computer.")
}
