/*
 * Draws the entry at an index as a QuestionCard; an entry that is not a JSONObject makes the cast
 * throw.
 */
package com.brivafen.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.json.JSONObject

class ConversationQuestionItem(val items: List<Any>, val store: Workspace) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        QuestionCard(items[index] as JSONObject, store)
    }
}
