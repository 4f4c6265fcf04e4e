/*
 * Turns a question list index into the key of that item.
 */
package com.brivafen.mobile

class ConversationQuestionKey(val key: Function1<Any, Any>, val items: List<Any>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
