/*
 * Adapts a per-item key lambda to a lookup by list index.
 */
package com.brivafen.mobile

class ItemsKeyAt<T>(private val key: T.() -> Any, private val items: List<T>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
