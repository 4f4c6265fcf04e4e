/*
 * Maps a list index to contentType of the entry in items.
 */
package com.brivafen.mobile

class ConversationItemContentType(
    val contentType: Function1<Any, Any?>,
    val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
