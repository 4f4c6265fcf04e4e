/*
 * Manages task-update notifications, keeping three facts in private preferences: whether the user
 * opted in, whether background push registration succeeded, and for which account. enable records
 * the opt-in and calls register. register asks the server whether FCM is offered, fetches a
 * Firebase token and posts it back. received filters incoming push data against those stored
 * values, and show turns it into a notification that reopens MainActivity at a host and session.
 * disable and clear undo all of it.
 */
package com.brivafen.mobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class WorkNotifications(private val context: Context) {
    /**
     * The keys are "enabled" for the user opt-in, "remote" for completed background registration,
     * and "account" for the accountID the token was posted for. Missing keys read as false or
     * empty.
     */
    private val preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE)
    val enabled get() = preferences.getBoolean("enabled", false)
    val remote get() = preferences.getBoolean("remote", false)
    val permitted get() = NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun channel() {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("work", "Task updates", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "When your computer finishes a task or needs you" }
        )
    }

    /**
     * The opt-in is saved before registering, so it stays on even if register throws.
     */
    suspend fun enable(account: Account, accountID: String): String {
        if (!permitted) return "Allow notifications in Android Settings to receive task updates."
        preferences.edit { putBoolean("enabled", true) }
        channel()
        return register(account, accountID)
    }

    /**
     * Unavailable cases return a status string for display. Errors from the server requests or the
     * token fetch propagate to the caller.
     */
    suspend fun register(account: Account, accountID: String): String {
        if (!enabled || !permitted) return "Off"
        if (accountID.isBlank()) return "Updates while the app is open. Connect a computer to enable background alerts."
        val configuration = account.request("devices/push")
        // initializeApp returns null when no Firebase options are configured. Either that case or
        // a server without FCM clears "remote", so received ignores pushes.
        if (!configuration.optBoolean("fcm") || FirebaseApp.initializeApp(context) == null) {
            preferences.edit { putBoolean("remote", false) }
            return "Updates while the app is open. Background alerts are not available in this build yet."
        }
        // This adapts the Firebase Task to a coroutine. The isActive checks prevent resuming after
        // cancellation, though cancelling does not stop the Task itself.
        val token = suspendCancellableCoroutine<String> { continuation ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }
                .addOnFailureListener { if (continuation.isActive) continuation.resumeWithException(it) }
        }
        account.request("devices/push", "POST", json("platform" to "fcm", "token" to token, "environment" to "production"))
        // These values are saved only after the POST succeeds, so a failed registration never
        // marks push as active.
        preferences.edit {
            putString("account", accountID)
            putBoolean("remote", true)
        }
        return "Task updates are on, including when the app is closed."
    }

    suspend fun disable(account: Account) {
        // If the DELETE throws, clear is skipped and local state is left as it was.
        account.request("devices/push", method = "DELETE")
        clear()
    }

    fun clear() {
        preferences.edit { clear() }
        NotificationManagerCompat.from(context).cancelAll()
        // getInstance needs an initialized Firebase app, which register creates only on the FCM
        // path.
        if (FirebaseApp.getApps(context).isNotEmpty()) FirebaseMessaging.getInstance().deleteToken()
    }

    fun received(data: Map<String, String>) {
        // A push missing accountId compares null with the stored string and is dropped. So is one
        // whose host or session fails parse.
        if (enabled && remote && preferences.getString("account", "") == data["accountId"])
            WorkDestination.parse(data["hostId"], data["sessionId"])?.let {
                show(data["noticeId"].orEmpty(), it, data["kind"].orEmpty())
            }
    }

    fun show(id: String, destination: WorkDestination, kind: String) {
        // The id is hashed into both the notification id and the intent request code, so a blank
        // id is rejected.
        if (!enabled || !permitted || id.isBlank()) return
        // Any other kind returns without posting anything.
        val title = when (kind) {
            "completed" -> "Task complete"
            "failed" -> "Task needs attention"
            "question" -> "Your agent has a question"
            "approval" -> "Approval needed"
            else -> return
        }
        // Creating the channel here ensures it exists even when show runs in a fresh process
        // without enable.
        channel()
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("workHost", destination.host)
            .putExtra("workSession", destination.session)
        // FLAG_UPDATE_CURRENT refreshes the host and session extras when the same notice id
        // arrives again. Using the same hash for notify replaces that notice instead of stacking a
        // duplicate.
        val pendingIntent = PendingIntent.getActivity(context, id.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(context, "work")
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(title)
            .setContentText("Open Work to continue on your connected computer.")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(id.hashCode(), notification)
        } catch (_: SecurityException) {
            // Without notification permission the notice is silently dropped.
        }
    }
}
