/*
 * Adapts a per-item content-type lambda to a lookup by list index.
 */
package com.brivafen.mobile

class ItemsContentType<T>(private val contentType: T.() -> Any?, private val items: List<T>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
