/*
 * Renders one row of a lazy task list. The row looks up the item by index, treats it as a
 * WorkTask, and shows the task's title. A small spinner appears while the task's id is in the
 * store's activeTasks, and clicking the row runs a remembered TaskClickAction for that task.
 */
package com.brivafen.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class TasksItemContent(private val items: List<*>, private val store: Workspace) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the list holds anything other than a WorkTask at this
        // index.
        val task = items[index] as WorkTask
        // Keyed on store and task, so recomposition reuses the same click object until either one
        // changes.
        val onClick = remember(store, task) { TaskClickAction(store, task) }
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 32.dp, top = 16.dp, end = 0.dp, bottom = 16.dp).testTag("task-${task.id}"), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(task.title, Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (task.id in store.activeTasks) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        }
    }
}
