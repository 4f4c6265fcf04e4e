package com.brivafen.mobile

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Where a background push arrives; WorkNotifications decides whether it shows.
 */
class WorkMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) = WorkNotifications(this).received(message.data)
}
