/*
 * Receives token refreshes and push messages from Firebase Cloud Messaging. New tokens go to
 * FcmTokenRegistrar. A message that PushNotificationRouter classifies as a heartbeat nudge is
 * recorded in diagnostics, tries to start HeartbeatService and sends a rescue heartbeat. Every
 * other message becomes a payload shown as a notification that opens MainActivity at the payload's
 * deep link.
 */
package com.callebex.agent

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CalleBexFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        FcmTokenRegistrar.registerToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Nudges return early, so they never produce a visible notification.
        if (PushNotificationRouter.isHeartbeatNudge(data)) {
            ProtectionDiagnostics.record(this, "fcm_heartbeat_nudge_received", ProtectionDiagnostics.snapshot(this))
            // A failed start is only recorded and does not stop the rescue heartbeat below.
            try {
                HeartbeatService.startForNudge(applicationContext)
            } catch (exc: Exception) {
                ProtectionDiagnostics.record(this, "fcm_heartbeat_nudge_start_failed", exc.javaClass.simpleName)
            }
            HeartbeatService.sendRescueHeartbeat(applicationContext, "fcm_nudge")
            return
        }

        val payload = PushNotificationRouter.fromData(data)

        postNotification(payload)
    }

    private fun postNotification(payload: PushNotificationPayload) {
        // From API 33 posting needs the runtime notification permission, and without it the
        // message is dropped with no notice.
        if (Build.VERSION.SDK_INT >= 33) {
            val allowed = ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            if (!allowed) return
        }

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels are created on every post, and creating a channel that already exists does not
        // reset its importance.
        createChannels(manager)
        val intent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(payload.deepLink)
            // CLEAR_TOP with SINGLE_TOP delivers the intent to a running MainActivity instead of
            // stacking a new one.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // The notification id doubles as the request code, so notifications with different ids
        // keep separate PendingIntents, and FLAG_IMMUTABLE stops the intent from being changed by
        // whoever fires it.
        val pendingIntent = PendingIntent.getActivity(
            this,
            payload.notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, payload.channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(payload.title)
            .setContentText(payload.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(payload.text))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // Posting again with the same notificationId replaces the earlier notification rather than
        // adding another.
        manager.notify(payload.notificationId, notification)
    }

    private fun createChannels(manager: NotificationManager) {
        manager.createNotificationChannel(NotificationChannel(PushNotificationRouter.ALERT_CHANNEL_ID, "CalleBex alerts", NotificationManager.IMPORTANCE_HIGH))
        manager.createNotificationChannel(NotificationChannel(PushNotificationRouter.MESSAGE_CHANNEL_ID, "CalleBex messages", NotificationManager.IMPORTANCE_DEFAULT))
        manager.createNotificationChannel(NotificationChannel(PushNotificationRouter.CHECKIN_CHANNEL_ID, "CalleBex check-ins", NotificationManager.IMPORTANCE_DEFAULT))
    }
}
