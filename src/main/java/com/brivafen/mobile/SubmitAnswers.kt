package com.brivafen.mobile

import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

// Each question's answer is its chosen options followed by the typed text, if any.
suspend fun Workspace.submitAnswers(message: JSONObject, chosen: SnapshotStateMap<Int, List<String>>, typed: SnapshotStateMap<Int, String>) {
    val id = message.getString("id")
    // One list per question index, so unanswered questions send an empty list; blank typed text is
    // dropped.
    val answers = message.items("questions").indices.map { index ->
        val base = chosen[index].orEmpty()
        val text = typed[index]?.takeIf { it.isNotBlank() }
        base + listOfNotNull(text)
    }
    answer(id, answers)
}
