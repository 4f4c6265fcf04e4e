/*
 * Resolves the content type for a question list position from items.
 */
package com.brivafen.mobile

class ConversationQuestionContentType(
    val contentType: Function1<Any, Any?>,
    val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
