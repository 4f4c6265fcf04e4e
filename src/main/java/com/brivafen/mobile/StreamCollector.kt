/*
 * Passes each JSON object from a collected flow to the workspace's receive, one at a time.
 */
package com.brivafen.mobile

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class StreamCollector(private val workspace: Workspace) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) = workspace.receive(value)
}
