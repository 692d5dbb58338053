/*
 * Holds on/off notification switches for FCM, web push and email.
 */
package com.callebex.agent

data class NotificationPreferences(
    val fcm: Boolean,
    val webpush: Boolean,
    val email: Boolean,
)
