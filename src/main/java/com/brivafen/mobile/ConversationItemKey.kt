/*
 * Maps a list index to the key of the item at that index.
 */
package com.brivafen.mobile

class ConversationItemKey(val key: Function1<Any, Any>, val items: List<Any>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
