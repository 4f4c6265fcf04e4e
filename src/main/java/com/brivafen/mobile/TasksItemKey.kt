/*
 * Maps a numeric index to the key function's result for that item.
 */
package com.brivafen.mobile

class TasksItemKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = invoke((value as Number).toInt())
    fun invoke(index: Int): Any? = key(items[index])
}
