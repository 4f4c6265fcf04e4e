package com.brivafen.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException

class Workspace(application: Application) : AndroidViewModel(application) {
    private val account = Account(application)
    private val notifications = WorkNotifications(application)
    private var api: WorkspaceApi? = null
    private var resumed = false
    private var notificationTarget: WorkDestination? = null
    suspend fun approvePairing() {
        val code = pairingCode(pairCode) ?: return
        account.request("pair/approve", "POST", json("code" to code))
        // Cleared only after the request returns; if it throws, the code and dialog stay.
        pairCode = ""
        showPairing = false
        refreshComputers()
    }
    suspend fun signOut() {
        account.signOut()
        notifications.clear()
        notificationStatus = "Off"
        notificationTarget = null
        disconnect()
        accountID = ""
        email = ""
        hosts = emptyList()
        authenticated = false
        resumed = false
    }
    suspend fun enableNotifications() {
        notificationStatus = notifications.enable(account, accountID)
    }
    private suspend fun syncNotifications() {
        try {
            notificationStatus = notifications.register(account, accountID)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            notificationStatus =
                "Couldn’t refresh background alerts. They will reconnect when this connection is restored."
        }
    }
    suspend fun disableNotifications() {
        notifications.disable(account)
        notificationStatus = "Off"
    }
    fun followNotification(target: WorkDestination) {
        // Remember the target, then refresh the computer list in the background.
        notificationTarget = target
        action { refreshComputers() }
    }
    private suspend fun openNotification(target: WorkDestination) {
        // A target whose computer is not in the current list is ignored.
        val destination = hosts.firstOrNull { it.id == target.host } ?: return
        if (!destination.online) {
            page = Page.Computers
            error = "This computer is offline. Open BrokenCode on it to continue."
            return
        }
        // Connects only when the target is on a different computer or no API exists yet, so an
        // open connection is reused.
        if (host?.id != target.host || api == null) connect(destination)
        // If connecting left no API, the notification is dropped without opening a session.
        val currentApi = api ?: return

        val task = WorkTask.from(currentApi.obj("session/${target.session}"))
        select(task)
    }
}
