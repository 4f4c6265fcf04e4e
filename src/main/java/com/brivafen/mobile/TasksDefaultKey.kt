/*
 * Key function that returns null for every item it receives.
 */
package com.brivafen.mobile

object TasksDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
