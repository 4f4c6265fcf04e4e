/*
 * Orders JSON entries with type "directory" before all others, since false sorts before true.
 */
package com.brivafen.mobile

import java.util.Comparator

import org.json.JSONObject

class DirectoriesFirst : Comparator<JSONObject> {
  override fun compare(
    a: JSONObject,
    b: JSONObject,
  ) = compareValues(
    a.optString(
      "type",
    ) != "directory",
    b.optString("type") != "directory",
  )
}
