/*
 * Animates the list to its last item, for example index 4 of 5, and skips empty lists.
 */
package com.brivafen.mobile

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToLatest(scroll: LazyListState) {
    if (scroll.layoutInfo.totalItemsCount > 0) scroll.animateScrollToItem(scroll.layoutInfo.totalItemsCount - 1)
}
