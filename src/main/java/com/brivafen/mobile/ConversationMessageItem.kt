/*
 * Renders the conversation entry at an index by drawing ConversationMessageContent for it with the
 * shared store.
 */
package com.brivafen.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import org.json.JSONObject

class ConversationMessageItem(val items: List<Any>, val store: Workspace) {
    // Each entry is drawn on a rounded card in the surface container colour.
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException when the entry at this index is not a JSONObject.
        val item = items[index] as JSONObject
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceContainer
        ) {
            // The content sits inside the Surface, so the card shape and colour frame it.
            ConversationMessageContent(item, store)
        }
    }
}
