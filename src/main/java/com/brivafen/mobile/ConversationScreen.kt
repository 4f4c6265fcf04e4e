package com.brivafen.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * One task's conversation: its messages, the open permission requests and questions, and the
 * composer with the agent, model and mode in use.
 */
// The conversation shows the parts that have something to read: texts and tools.
private fun readable(part: JSONObject) = part.optString("type") in listOf("text", "tool")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationScreen(store: Workspace) {
    val scope = rememberCoroutineScope()
    val list = rememberLazyListState()
    var agentMenu by remember { mutableStateOf(false) }
    var modelSheet by remember { mutableStateOf(false) }
    val task = store.selected
    val parts: List<Any> = store.messages.flatMap { it.parts }.filter(::readable)
    val questions: List<Any> = store.questions
    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(task?.title ?: folderName(store.directory), maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = { IconButton(onClick = remember(store) { backAction(store) }, content = ScreensLambdas.backIcon) },
            actions = {
                if (store.busy) IconButton(onClick = { store.action { stopTask(store) } }, content = ScreensLambdas.stopTaskIcon)
            },
        )
        if (task != null && task.parent.isNotEmpty()) {
            TextButton(onClick = { store.action { openSelectedAgent(store) } }, content = ScreensLambdas.backToCoordinatorButtonContent)
        }
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                state = list,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (store.hasOlder) item { TextButton(onClick = { store.action { store.older() } }, content = ScreensLambdas.loadEarlierMessagesButtonText) }
                items(
                    count = parts.size,
                    key = ConversationItemKey({ (it as JSONObject).optString("id") }, parts),
                    contentType = ConversationItemContentType(ConversationDefaultKey, parts),
                ) { index -> ConversationMessageItem(parts, store).invoke(this, index) }
                items(store.permissions, key = { "permission:" + it.optString("id") }) { request ->
                    Card {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                listOf(request.optString("permission"), request.optJSONArray("patterns")?.let { patterns -> (0 until patterns.length()).joinToString(", ") { patterns.optString(it) } })
                                    .filterNot { it.isNullOrBlank() }.joinToString(": ")
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedButton(onClick = { store.action { store.permission(request.getString("id"), false) } }, content = ScreensLambdas.declineButtonText)
                                Button(onClick = { store.action { store.permission(request.getString("id"), true) } }, content = ScreensLambdas.allowOnceButtonText)
                            }
                        }
                    }
                }
                items(
                    count = questions.size,
                    key = ConversationQuestionKey({ "question:" + (it as JSONObject).optString("id") }, questions),
                    contentType = ConversationQuestionContentType(ConversationQuestionDefaultKey, questions),
                ) { index -> ConversationQuestionItem(questions, store).invoke(this, index) }
                if (task == null && parts.isEmpty() && store.draft.isEmpty()) {
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            SuggestionChip(onClick = { store.setDraft("Find bugs in this project") }, label = ScreensLambdas.findBugsLabel)
                            SuggestionChip(onClick = { store.setDraft("Build a feature: ") }, label = ScreensLambdas.buildFeatureLabel)
                        }
                    }
                }
            }
            if (list.canScrollForward) {
                SmallFloatingActionButton(
                    onClick = { scope.launch { scrollToLatest(list) } },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                    content = ScreensLambdas.jumpToLatestIcon,
                )
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                IconButton(onClick = { agentMenu = true }, content = ScreensLambdas.chooseAgentIcon)
                DropdownMenu(expanded = agentMenu, onDismissRequest = { agentMenu = false }) {
                    store.agents.forEach { agent ->
                        DropdownMenuItem(
                            text = { Text(agent) },
                            leadingIcon = { if (agent == store.agent) Icon(Icons.Outlined.Check, contentDescription = null) },
                            onClick = { agentMenu = false; store.action { chooseAgent(store, agent) } },
                        )
                    }
                    DropdownMenuItem(
                        text = ScreensLambdas.agentMenuRemoteConnectionsText,
                        onClick = {
                            agentMenu = false
                            store.action { refreshComputersFromComposer(store); store.page = Page.Computers }
                        },
                    )
                }
            }
            OutlinedTextField(
                value = store.draft,
                onValueChange = store::setDraft,
                modifier = Modifier.weight(1f),
                placeholder = ScreensLambdas.messagePlaceholder,
                maxLines = 6,
            )
            // The same conditions under which send() goes ahead; "/remote" only changes the page.
            val text = store.draft.trim()
            IconButton(
                onClick = { store.action { send(store) } },
                enabled = text == "/remote" || (text.isNotEmpty() && !store.sending && store.selectionReady && store.online),
            ) { Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = "Send") }
        }
        TextButton(onClick = { modelSheet = true }, modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)) {
            Text(listOfNotNull(store.model?.name, modeName(store.variant)).joinToString(" · "))
        }
    }
    if (modelSheet) ModelSheet(store, onDismiss = { modelSheet = false })
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ModelSheet(store: Workspace, onDismiss: () -> Unit) {
    var search by remember { mutableStateOf("") }
    val models: List<Any> = store.models.sortedWith(ModelNameThenComparator(ProviderFirstComparator()))
        .filter { search.isBlank() || it.name.contains(search.trim(), ignoreCase = true) || it.id.contains(search.trim(), ignoreCase = true) }
    val chosen = store.model
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.weight(1f),
                placeholder = ScreensLambdas.searchModelsPlaceholder,
                leadingIcon = ScreensLambdas.searchModelsIcon,
                singleLine = true,
            )
            IconButton(onClick = { store.action { reloadModels(store) } }, content = ScreensLambdas.refreshModelsIcon)
        }
        if (chosen != null) {
            // Modes of the model in use, in their rank; none is "Default".
            FlowRow(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                (listOf("") + orderedVariants(chosen.variants)).forEach { value ->
                    FilterChip(
                        selected = store.variant == value,
                        onClick = { store.action { pickVariant(store, value) } },
                        label = { Text(modeName(value)) },
                    )
                }
            }
        }
        LazyColumn(contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 32.dp)) {
            if (chosen != null && "ultra" in chosen.variants) item(content = ScreensLambdas.ultraModeNote)
            item(content = ScreensLambdas.modelsInSyncNote)
            if (store.models.isEmpty()) item(content = ScreensLambdas.connectProviderNote)
            items(
                count = models.size,
                key = ModelSheetItemKey({ (it as Model).id }, models),
                contentType = ModelSheetDefaultKey,
            ) { index ->
                val model = models[index] as Model
                val choose = remember(model) { ChooseModelAction(store, model, onDismiss) }
                ListItem(
                    headlineContent = { Text(model.name) },
                    supportingContent = { Text(model.provider) },
                    trailingContent = { if (model.id == store.modelID) Icon(Icons.Outlined.Check, contentDescription = null) },
                    modifier = Modifier.clickable(onClick = choose),
                )
            }
        }
    }
}

/**
 * One part of a message. The part carries its messageID, so its message gives the role and the
 * error; the error shows under the message's last part.
 */
@Composable
fun ConversationMessageContent(item: JSONObject, store: Workspace) {
    val message = store.messages.firstOrNull { it.id == item.optString("messageID") }
    val last = message?.parts?.lastOrNull(::readable)
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        when (item.optString("type")) {
            "text" -> SelectionContainer {
                Text(item.optString("text"), fontWeight = if (message?.role == "user") FontWeight.SemiBold else FontWeight.Normal)
            }
            "tool" -> {
                Text(
                    "${item.optString("tool")} · ${item.obj("state").optString("status")}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A team part lists its member sessions; each opens as its own task.
                if (item.optString("tool") == "ultra_team") {
                    item.obj("state").obj("metadata").obj("team").items("tasks").forEach { member ->
                        val id = member.optString("sessionID")
                        TextButton(onClick = { store.action { store.openAgent(id) } }, enabled = id.isNotBlank()) {
                            Text(member.optString("title").ifBlank { id })
                        }
                    }
                }
            }
        }
        if (message != null && message.error.isNotEmpty() && last?.optString("id") == item.optString("id")) {
            Text(message.error, color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * One question request: each question with its options, one or several chosen as it allows, and
 * a typed answer.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun QuestionCard(message: JSONObject, store: Workspace) {
    val chosen = remember(message.optString("id")) { mutableStateMapOf<Int, List<String>>() }
    val typed = remember(message.optString("id")) { mutableStateMapOf<Int, String>() }
    Card {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            message.items("questions").forEachIndexed { index, question ->
                Text(question.optString("question"), style = MaterialTheme.typography.titleSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    question.items("options").map { it.optString("label") }.forEach { label ->
                        val picked = chosen[index].orEmpty()
                        FilterChip(
                            selected = label in picked,
                            onClick = {
                                chosen[index] = when {
                                    label in picked -> picked - label
                                    question.optBoolean("multiple") -> picked + label
                                    else -> listOf(label)
                                }
                            },
                            label = { Text(label) },
                        )
                    }
                }
                OutlinedTextField(
                    value = typed[index].orEmpty(),
                    onValueChange = { typed[index] = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = ScreensLambdas.yourAnswerLabel,
                )
            }
            Button(onClick = { store.action { store.submitAnswers(message, chosen, typed) } }, content = ScreensLambdas.sendAnswerButtonText)
        }
    }
}
