/*
 * Looks up the model sheet key for the item at an index.
 */
package com.brivafen.mobile

class ModelSheetItemKey(val key: Function1<Any, Any>, val items: List<Any>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
