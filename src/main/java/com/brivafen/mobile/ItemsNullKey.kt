/*
 * Function object that ignores its argument and always returns null.
 */
package com.brivafen.mobile

object ItemsNullKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
