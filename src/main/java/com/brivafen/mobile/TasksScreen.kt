/*
 * Shows the connected computer's tasks in a list of project headers, each followed by its task
 * rows, with a search field, new-task buttons and a menu of workspace pages. The search filters
 * only the rows, while the header order is worked out from all tasks and the active set, so typing
 * never reorders the projects. Each project's rows go to LazyColumn through TasksItemKey for keys,
 * TasksItemContentType for content types and TasksItemContent for drawing. Actions that do work go
 * through store.action, and switching pages just sets store.page.
 */
package com.brivafen.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The computer's tasks, grouped by project: projects with running tasks first, then by folder
 * name; within a project running tasks first, then the latest.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TasksScreen(store: Workspace, onAccount: () -> Unit) {
    // Read here so the About item can open the browser from inside a click lambda.
    val context = LocalContext.current
    var menuExpanded by remember { mutableStateOf(false) }
    // rememberSaveable keeps the search text across configuration changes, but not once the Tasks
    // page leaves composition.
    var search by rememberSaveable { mutableStateOf("") }
    val active = store.activeTasks
    // Matches after trimming and ignoring case: " FIX " finds "Fix login". A blank search trims to
    // the empty string, which every title contains, so every task is shown.
    val shown = store.tasks.filter { it.title.contains(search.trim(), ignoreCase = true) }
    // Folders are sorted by name first; orderedProjects then gets all tasks, not the filtered
    // ones, so the header order stays the same while a search is typed.
    val projects = orderedProjects(store.projects.sortedWith(FolderNameComparator()), store.tasks, active)
    Column(modifier = Modifier.fillMaxSize()) {
        // The title falls back to an empty string while no host is set.
        TopAppBar(
            title = { Text(store.host?.name.orEmpty()) },
            navigationIcon = { IconButton(onClick = remember(store) { backAction(store) }, content = ScreensLambdas.backIcon) },
            actions = {
                IconButton(onClick = { store.action { store.newDefaultTask() } }, content = ScreensLambdas.newTaskIcon)
                Box {
                    // The menu sits in a Box with its button so DropdownMenu opens anchored to
                    // that button.
                    IconButton(onClick = { menuExpanded = true }, content = ScreensLambdas.workspaceOptionsIcon)
                    // Dismissing by tapping outside only collapses the menu.
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        // Each item closes the menu before it acts.
                        val choose = { action: () -> Unit -> { menuExpanded = false; action() } }
                        // Both this item and "Change project" open the Files page.
                        DropdownMenuItem(text = ScreensLambdas.filesOnComputerText, leadingIcon = ScreensLambdas.folderIcon, onClick = choose { store.page = Page.Files })
                        DropdownMenuItem(text = ScreensLambdas.liveTerminalText, leadingIcon = ScreensLambdas.terminalIcon, onClick = choose { store.page = Page.Terminal })
                        // The Files page doubles as the folder chooser: "Use this local folder".
                        DropdownMenuItem(text = ScreensLambdas.changeProjectText, onClick = choose { store.page = Page.Files })
                        DropdownMenuItem(text = ScreensLambdas.aboutText, onClick = choose { openInBrowser(context, "${store.account.origin}/about") })
                        // Goes back to the computers list without disconnecting anything.
                        DropdownMenuItem(text = ScreensLambdas.remoteConnectionsText, onClick = choose { store.page = Page.Computers })
                        // A refresh runs in the store scope, so it keeps going after the menu
                        // closes.
                        DropdownMenuItem(text = ScreensLambdas.refreshText, onClick = choose { store.action { refreshWorkspace(store) } })
                        // onAccount sets BrokenCodeApp's flag, so the notification controls open
                        // in the account sheet.
                        DropdownMenuItem(text = ScreensLambdas.taskNotificationsText, onClick = choose(onAccount))
                    }
                }
            },
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 96.dp),
        ) {
            // The search field is itself a list item, so it scrolls away with the tasks.
            item {
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = ScreensLambdas.searchTasksPlaceholder,
                    leadingIcon = ScreensLambdas.searchTasksIcon,
                    singleLine = true,
                )
            }
            item {
                Row(modifier = Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Same action as the top bar's new-task icon.
                    OutlinedButton(onClick = { store.action { store.newDefaultTask() } }, content = ScreensLambdas.newTaskButtonContent)
                    // Leads to the Files page, where a folder can be chosen.
                    OutlinedButton(onClick = { store.page = Page.Files }, content = ScreensLambdas.openFolderButtonContent)
                }
            }
            // The loading row shows only when there are no tasks yet, so a refresh keeps the
            // current list on screen instead of a placeholder.
            if (store.loading && store.tasks.isEmpty()) item(content = ScreensLambdas.loadingTasksItem)
            // Shown only after loading ends with no tasks at all; a search that matches nothing
            // does not show it.
            if (!store.loading && store.tasks.isEmpty()) item(content = ScreensLambdas.noTasksItem)
            for (project in projects) {
                // Each task's directory matches one project, so no task appears under two headers
                // and row keys stay unique.
                val rows = orderedWork(shown.filter { it.directory == project }, active)
                // With a blank search, empty projects keep their header and new-task button; while
                // searching, projects without matches are left out.
                if (rows.isEmpty() && search.isNotBlank()) continue
                // The "project:" prefix keeps header keys apart from task-row keys.
                item(key = "project:$project") {
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            folderName(project),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = if (project in store.workingProjects) FontWeight.Bold else FontWeight.Normal,
                        )
                        // Starts a task in this project rather than the current folder.
                        IconButton(onClick = { store.action { store.newFolderTask(project) } }, content = ScreensLambdas.newTaskIcon)
                    }
                }
                // Maps a row index to that task's id, casting each row to WorkTask.
                val key = TasksItemKey({ (it as WorkTask).id }, rows)
                // The !! throws if a task id is null, since LazyColumn needs a key for every row.
                items(
                    count = rows.size,
                    key = { index -> key.invoke(index)!! },
                    contentType = TasksItemContentType(TasksDefaultKey, rows),
                ) { index -> TasksItemContent(rows, store)(this, index) }
            }
            // Offered while the store reports more tasks; loadMoreTasks runs in the store scope.
            if (store.hasMoreTasks) {
                item { TextButton(onClick = { store.action { store.loadMoreTasks() } }, content = ScreensLambdas.loadMoreTasksButtonText) }
            }
        }
    }
}
