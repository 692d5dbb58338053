package com.callebex.agent

import java.net.URLEncoder

object PushNotificationRouter {
  const val ALERT_CHANNEL_ID = "callebex_alerts"
  const val MESSAGE_CHANNEL_ID = "callebex_messages"
  const val CHECKIN_CHANNEL_ID = "callebex_checkins"

  /**
   * There is one fixed id per destination, so every payload for the same destination carries the
   * same notification id.
   */
  private const val ALERT_NOTIFICATION_ID = 2101
  private const val MESSAGE_NOTIFICATION_ID = 2102
  private const val CHECKIN_NOTIFICATION_ID = 2103

  fun fromData(data: Map<String, String>): PushNotificationPayload {
    val type = data["type"]?.takeIf { it.isNotBlank() }
    val kind = data["kind"]?.takeIf { it.isNotBlank() }
    val threadId = data["threadId"]?.takeIf { it.isNotBlank() }
    // threadId is passed in so that a non-blank thread sends the payload to Messages even when
    // type and kind point elsewhere.
    val destination = destinationFor(type, kind, threadId)
    val target = when (destination) {
      PushDestination.Messages -> "messages"
      PushDestination.Questionnaire -> "questionnaire"
      PushDestination.Dashboard -> "dashboard"
    }
    // linkedMapOf keeps insertion order, so the query always starts with target and lists the
    // other keys in this order, omitting missing or blank ones.
    val params = linkedMapOf<String, String>().apply {
      put("target", target)
      appendAllowed("type", type)
      appendAllowed("kind", kind)
      appendAllowed("alertId", data["alertId"])
      appendAllowed("groupId", data["groupId"])
      appendAllowed("threadId", threadId)
      appendAllowed("messageId", data["messageId"])
      appendAllowed("subjectId", data["subjectId"])
      appendAllowed("partnerId", data["partnerId"])
      appendAllowed("raisedAt", data["raisedAt"])
    }
    val deepLink = "callebex://notify?" + params.entries.joinToString("&") { (key, value) ->
      "${key.encode()}=${value.encode()}"
    }
    return PushNotificationPayload(
      type = type,
      kind = kind,
      alertId = data["alertId"]?.takeIf { it.isNotBlank() },
      groupId = data["groupId"]?.takeIf { it.isNotBlank() },
      threadId = threadId,
      messageId = data["messageId"]?.takeIf { it.isNotBlank() },
      subjectId = data["subjectId"]?.takeIf { it.isNotBlank() },
      partnerId = data["partnerId"]?.takeIf { it.isNotBlank() },
      raisedAt = data["raisedAt"]?.takeIf { it.isNotBlank() },
      destination = destination,
      channelId = when (destination) {
        PushDestination.Messages -> MESSAGE_CHANNEL_ID
        PushDestination.Questionnaire -> CHECKIN_CHANNEL_ID
        PushDestination.Dashboard -> ALERT_CHANNEL_ID
      },
      notificationId = when (destination) {
        PushDestination.Messages -> MESSAGE_NOTIFICATION_ID
        PushDestination.Questionnaire -> CHECKIN_NOTIFICATION_ID
        PushDestination.Dashboard -> ALERT_NOTIFICATION_ID
      },
      title = when (destination) {
        PushDestination.Messages -> "CalleBex partner message"
        PushDestination.Questionnaire -> "CalleBex daily check-in"
        PushDestination.Dashboard -> "CalleBex accountability alert"
      },
      text = when (destination) {
        PushDestination.Messages -> "Open CalleBex to read the new in-product message."
        PushDestination.Questionnaire -> "Open CalleBex to complete your daily questionnaire."
        PushDestination.Dashboard -> "Open CalleBex to review this accountability event."
      },
      deepLink = deepLink
    )
  }

  fun isHeartbeatNudge(data: Map<String, String>): Boolean {
    // Missing keys become empty strings, and a case-insensitive match on either field is enough.
    val type = data["type"].orEmpty().lowercase()
    val kind = data["kind"].orEmpty().lowercase()
    return type == "heartbeat_nudge" || kind == "heartbeat_nudge"
  }

  private fun destinationFor(type: String?, kind: String?, threadId: String?): PushDestination {
    val normalizedType = type.orEmpty().lowercase()
    val normalizedKind = kind.orEmpty().lowercase()
    // The branches are checked top to bottom, so the message rules win. For example, type=checkin
    // with a non-blank threadId still goes to Messages. Any kind containing "missed" counts as a
    // check-in.
    return when {
      normalizedType == "message" || normalizedType == "group_message" -> PushDestination.Messages
      normalizedKind == "new_message" || normalizedKind == "new_group_message" -> PushDestination.Messages
      !threadId.isNullOrBlank() -> PushDestination.Messages
      normalizedType == "checkin" || normalizedType == "missed_checkin" -> PushDestination.Questionnaire
      normalizedKind == "missed_checkin" || normalizedKind.contains("missed") -> PushDestination.Questionnaire
      else -> PushDestination.Dashboard
    }
  }

  private fun MutableMap<String, String>.appendAllowed(key: String, value: String?) {
    // Null, empty and whitespace-only values are skipped.
    if (!value.isNullOrBlank()) put(key, value)
  }

  private fun String.encode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
}
