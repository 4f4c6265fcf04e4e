/*
 * Renders one entry of a file listing as a clickable row inside a lazy list. Each instance holds
 * the whole listing as JSON objects plus two shared mutable states, the current directory and the
 * selected file. Each call takes the item at the given index and picks a folder or document icon
 * from its type. It then hands both states to filesScreenPathClick to build the row's click
 * action.
 */
package com.brivafen.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

class FilesItemContent(
    private val items: List<JSONObject>,
    private val directoryState: MutableState<String>,
    private val fileState: MutableState<Pair<String, String>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Only the exact type "directory" counts as a folder; a missing or different type is shown
        // as a file.
        val directory = item.optString("type") == "directory"
        // getString throws a JSONException when "path" is absent, so every item in the listing
        // must carry one.
        val path = item.getString("path")
        // Remembering keeps the same click lambda across recompositions until the directory flag,
        // the directory state or the path changes.
        val click = remember(directory, directoryState, path) {
            filesScreenPathClick(directory, path, directoryState, fileState)
        }
        Row(Modifier.fillMaxWidth().clickable(onClick = click).padding(horizontal = 20.dp, vertical = 16.dp), Arrangement.Start, Alignment.CenterVertically) {
            Icon(if (directory) Icons.Outlined.Folder else Icons.Outlined.Description, null)
            Spacer(Modifier.width(16.dp))
            // Leading and trailing slashes and backslashes are stripped only for display, so
            // "/docs/" shows as "docs" while the click still gets the raw path.
            Text(path.trim('/', '\\'), style = MaterialTheme.typography.bodyLarge)
        }
    }
}
