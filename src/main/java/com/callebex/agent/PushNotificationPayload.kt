/*
 * Immutable push notification data: the nullable strings are optional identifiers, while
 * destination, channel, notification id, title, text and deep link are always required.
 */
package com.callebex.agent

data class PushNotificationPayload(
    val type: String?,
    val kind: String?,
    val alertId: String?,
    val groupId: String?,
    val threadId: String?,
    val messageId: String?,
    val subjectId: String?,
    val partnerId: String?,
    val raisedAt: String?,
    val destination: PushDestination,
    val channelId: String,
    val notificationId: Int,
    val title: String,
    val text: String,
    val deepLink: String,
)
