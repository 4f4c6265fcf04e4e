/*
 * Uses the wrapped comparator first and breaks ties by path, lowercased with the root locale.
 */
package com.brivafen.mobile

import java.util.Comparator
import java.util.Locale

import org.json.JSONObject

class PathThenBy(private val thenBy: Comparator<JSONObject>) : Comparator<JSONObject> {
  override fun compare(a: JSONObject, b: JSONObject): Int {
    val primary = thenBy.compare(a, b)
    if (primary != 0) {
      return primary
    }
    // Example: "Beta" and "alpha" compare as "beta" and "alpha", so alpha sorts first.
    return compareValues(
      a.optString("path").lowercase(Locale.ROOT),
      b.optString("path").lowercase(Locale.ROOT),
    )
  }
}
