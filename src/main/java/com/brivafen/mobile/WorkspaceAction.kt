/*
 * Runs an action, saving any non-cancellation failure's message, or a fallback text, as the
 * workspace error.
 */
package com.brivafen.mobile

import java.util.concurrent.CancellationException

internal suspend fun Workspace.runAction(block: suspend () -> Unit) {
    try {
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        this.error = error.message ?: "Something interrupted this action. Try again."
    }
}
