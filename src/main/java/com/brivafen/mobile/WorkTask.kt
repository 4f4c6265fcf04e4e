package com.brivafen.mobile

import org.json.JSONObject

/**
 * A task as the server reports it: the small subset of the full task object
 * the task list renders.
 */
data class WorkTask(
    val id: String,
    val title: String,
    val directory: String,
    val parent: String = "",
    val updated: Long = 0L
) {
    companion object {
        /**
         * Only id is required, since getString throws when it is absent. A missing title becomes
         * "New task", and a missing parentID becomes an empty string.
         */
        fun from(value: JSONObject): WorkTask = WorkTask(
            id = value.getString("id"),
            title = value.optString("title", "New task"),
            // Falls back to the nested location object when no top-level directory is given.
            directory = value.optString("directory").ifBlank { obj(value, "location").optString("directory") },
            parent = value.optString("parentID"),
            updated = obj(value, "time").optLong("updated")
        )
    }
}
