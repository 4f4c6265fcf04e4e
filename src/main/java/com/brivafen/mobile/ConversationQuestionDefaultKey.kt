/*
 * Question-list key function that returns null for any item passed in.
 */
package com.brivafen.mobile

object ConversationQuestionDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
