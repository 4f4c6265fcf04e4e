/*
 * Click callback that runs selectTask for its task inside store.action.
 */
package com.brivafen.mobile

class TaskClickAction(private val store: Workspace, private val task: WorkTask) : () -> Unit {
    override fun invoke() { store.action { store.selectTask(task) } }
}
