/*
 * Parses a JSON computer record, where a missing name becomes "Computer" and a missing online flag
 * becomes false.
 */
package com.brivafen.mobile

import org.json.JSONObject

data class Computer(val id: String, val name: String, val online: Boolean) {
    companion object {
        fun from(value: JSONObject) = Computer(value.getString("id"), value.optString("name", "Computer"), value.optBoolean("online"))
    }
}
