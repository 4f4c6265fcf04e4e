/*
 * Key function that ignores its item and always returns null.
 */
package com.brivafen.mobile

object ConversationDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
