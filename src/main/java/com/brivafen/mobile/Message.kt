/*
 * Builds messages from JSON records, reading id, role and the nested error message from "info",
 * and exposes the text parts joined by newlines.
 */
package com.brivafen.mobile

import org.json.JSONObject

data class Message(val id: String, val role: String, val parts: List<JSONObject>, val error: String) {
  val text: String get() = parts.filter { it.optString("type") == "text" }.joinToString("\n") { it.optString("text") }

  companion object {
    fun from(value: JSONObject): Message {
      val info = value.obj("info")
      // A missing "id" makes getString throw, while a missing role, parts list or error yields
      // empty values.
      return Message(info.getString("id"), info.optString("role"), value.items("parts"), info.obj("error").obj("data").optString("message"))
    }
  }
}
