/*
 * Keeps the agent's device enrollment, API and portal URLs, heartbeat status, account session,
 * push token, onboarding progress, disclosure acceptance and pending message notification in one
 * app-private SharedPreferences file. Each property reads its own key with a default and writes
 * through apply(), so each setter is a separate write. The multi-key methods put all their changes
 * on one editor so they are applied together. clearEnrollment drops device-scoped state while
 * keeping account, URL, push token and disclosure keys, and clear() drops every key.
 * deriveWebBaseUrl is a pure string helper used only as the webBaseUrl fallback.
 */
package com.callebex.agent

import android.content.Context

/**
 * True only when both ids are non-null and contain a non-whitespace character; for example
 * deviceId "  " with any subjectId gives false.
 */
fun hasCompleteEnrollment(deviceId: String?, subjectId: String?): Boolean =
  !deviceId.isNullOrBlank() && !subjectId.isNullOrBlank()

/**
 * Holds no cached values, so every read goes to the preferences and two Store instances on the
 * same context see the same data.
 */
class Store(context: Context) {
  // Every accessor and batch method shares this file, so key strings written here must match those
  // removed in clearEnrollment.
  private val prefs = context.getSharedPreferences("callebex", Context.MODE_PRIVATE)

  // Assigning null passes null to putString, which removes the key, so the getter falls back to
  // null.
  var deviceId: String?
    get() = prefs.getString("deviceId", null)
    set(v) = prefs.edit().putString("deviceId", v).apply()

  var subjectId: String?
    get() = prefs.getString("subjectId", null)
    set(v) = prefs.edit().putString("subjectId", v).apply()

  // A change here alters webBaseUrl only while no explicit webBaseUrl is stored.
  var baseUrl: String?
    get() = prefs.getString("baseUrl", null)
    set(v) = prefs.edit().putString("baseUrl", v).apply()

  /**
   * Base URL of the web portal. When not set explicitly, it is derived from the API [baseUrl]
   * (see [deriveWebBaseUrl]), falling back to [DEFAULT_WEB_BASE_URL].
   */
  var webBaseUrl: String
    get() = prefs.getString("webBaseUrl", null) ?: deriveWebBaseUrl(baseUrl) ?: DEFAULT_WEB_BASE_URL
    set(v) = prefs.edit().putString("webBaseUrl", v).apply()

  // Removed by clearEnrollment together with deviceId and subjectId.
  var enrolledAtIso: String?
    get() = prefs.getString("enrolledAtIso", null)
    set(v) = prefs.edit().putString("enrolledAtIso", v).apply()

  // Reads 1 when absent; nothing in this class increments it, so callers read it and write back
  // the next value themselves.
  var nextSeq: Long
    get() = prefs.getLong("nextSeq", 1L)
    set(v) = prefs.edit().putLong("nextSeq", v).apply()

  // This key, the other lastHeartbeat keys and the failure counter are all removed together by
  // clearEnrollment.
  var lastHeartbeatIso: String?
    get() = prefs.getString("lastHeartbeatIso", null)
    set(v) = prefs.edit().putString("lastHeartbeatIso", v).apply()

  var lastHeartbeatStatus: String?
    get() = prefs.getString("lastHeartbeatStatus", null)
    set(v) = prefs.edit().putString("lastHeartbeatStatus", v).apply()

  var lastHeartbeatAttemptIso: String?
    get() = prefs.getString("lastHeartbeatAttemptIso", null)
    set(v) = prefs.edit().putString("lastHeartbeatAttemptIso", v).apply()

  var lastHeartbeatSuccessIso: String?
    get() = prefs.getString("lastHeartbeatSuccessIso", null)
    set(v) = prefs.edit().putString("lastHeartbeatSuccessIso", v).apply()

  var lastHeartbeatFailureIso: String?
    get() = prefs.getString("lastHeartbeatFailureIso", null)
    set(v) = prefs.edit().putString("lastHeartbeatFailureIso", v).apply()

  var lastHeartbeatError: String?
    get() = prefs.getString("lastHeartbeatError", null)
    set(v) = prefs.edit().putString("lastHeartbeatError", v).apply()

  var lastHeartbeatNetworkState: String?
    get() = prefs.getString("lastHeartbeatNetworkState", null)
    set(v) = prefs.edit().putString("lastHeartbeatNetworkState", v).apply()

  /** Never stored below zero. */
  var heartbeatConsecutiveFailures: Int
    get() = prefs.getInt("heartbeatConsecutiveFailures", 0)
    set(v) = prefs.edit().putInt("heartbeatConsecutiveFailures", v.coerceAtLeast(0)).apply()

  /** Account session bearer token. */
  var accountBearerToken: String?
    get() = prefs.getString("accountBearerToken", null)
    set(v) = prefs.edit().putString("accountBearerToken", v).apply()

  // Like the bearer token and accountEmail, this survives clearEnrollment and is dropped only by
  // clear().
  var accountSessionExpiresAt: String?
    get() = prefs.getString("accountSessionExpiresAt", null)
    set(v) = prefs.edit().putString("accountSessionExpiresAt", v).apply()

  var accountEmail: String?
    get() = prefs.getString("accountEmail", null)
    set(v) = prefs.edit().putString("accountEmail", v).apply()

  /** FCM push device token. */
  var fcmToken: String?
    get() = prefs.getString("fcmToken", null)
    set(v) = prefs.edit().putString("fcmToken", v).apply()

  // Removed by clearEnrollment while fcmToken is kept, so after re-enrolling the token is known
  // but has no registration id or time.
  var fcmPushTokenId: String?
    get() = prefs.getString("fcmPushTokenId", null)
    set(v) = prefs.edit().putString("fcmPushTokenId", v).apply()

  var fcmRegisteredAtIso: String?
    get() = prefs.getString("fcmRegisteredAtIso", null)
    set(v) = prefs.edit().putString("fcmRegisteredAtIso", v).apply()

  // Not removed by clearEnrollment.
  var pendingFcmToken: String?
    get() = prefs.getString("pendingFcmToken", null)
    set(v) = prefs.edit().putString("pendingFcmToken", v).apply()

  /** Subject id of the paired partner. */
  var partnerSubjectId: String?
    get() = prefs.getString("partnerSubjectId", null)
    set(v) = prefs.edit().putString("partnerSubjectId", v).apply()

  /** Keys of the onboarding steps completed so far. */
  var onboardingCompletedSteps: Set<String>
    get() = prefs.getStringSet("onboardingCompletedSteps", emptySet()) ?: emptySet()
    set(v) = prefs.edit().putStringSet("onboardingCompletedSteps", v).apply()

  // Removed by clearEnrollment together with the completed step set.
  var onboardingCompletedAtIso: String?
    get() = prefs.getString("onboardingCompletedAtIso", null)
    set(v) = prefs.edit().putString("onboardingCompletedAtIso", v).apply()

  /** Whether the router onboarding step was skipped. */
  var routerOnboardingSkipped: Boolean
    get() = prefs.getBoolean("routerOnboardingSkipped", false)
    set(v) = prefs.edit().putBoolean("routerOnboardingSkipped", v).apply()

  var timezoneEstablished: Boolean
    get() = prefs.getBoolean("timezoneEstablished", false)
    set(v) = prefs.edit().putBoolean("timezoneEstablished", v).apply()

  var deviceNameSuffix: String?
    get() = prefs.getString("deviceNameSuffix", null)
    set(v) = prefs.edit().putString("deviceNameSuffix", v).apply()

  // Kept by clearEnrollment even though subjectId is removed.
  var subjectDisplayName: String?
    get() = prefs.getString("subjectDisplayName", null)
    set(v) = prefs.edit().putString("subjectDisplayName", v).apply()

  /** Keys of the partner-invite cards the user has dismissed. */
  var dismissedPartnerInviteKeys: Set<String>
    get() = prefs.getStringSet("dismissedPartnerInviteKeys", emptySet()) ?: emptySet()
    set(v) = prefs.edit().putStringSet("dismissedPartnerInviteKeys", v).apply()

  // Version and acceptance time both survive clearEnrollment and are checked together by
  // hasAcceptedMonitoringDisclosure.
  var monitoringDisclosureVersion: String?
    get() = prefs.getString("monitoringDisclosureVersion", null)
    set(v) = prefs.edit().putString("monitoringDisclosureVersion", v).apply()

  var monitoringDisclosureAcceptedAtIso: String?
    get() = prefs.getString("monitoringDisclosureAcceptedAtIso", null)
    set(v) = prefs.edit().putString("monitoringDisclosureAcceptedAtIso", v).apply()

  /** True when the disclosure of exactly [version] has an acceptance timestamp. */
  fun hasAcceptedMonitoringDisclosure(version: String): Boolean =
    monitoringDisclosureVersion == version && monitoringDisclosureAcceptedAtIso != null

  // Removed by clearEnrollment along with setupDateOfBirth.
  var setupSex: String?
    get() = prefs.getString("setupSex", null)
    set(v) = prefs.edit().putString("setupSex", v).apply()

  var setupDateOfBirth: String?
    get() = prefs.getString("setupDateOfBirth", null)
    set(v) = prefs.edit().putString("setupDateOfBirth", v).apply()

  // These three setters each write one key; setPendingMessageNotification writes all three in a
  // single edit.
  var pendingMessageNotificationActive: Boolean
    get() = prefs.getBoolean("pendingMessageNotificationActive", false)
    set(v) = prefs.edit().putBoolean("pendingMessageNotificationActive", v).apply()

  var pendingMessageNotificationThreadId: String?
    get() = prefs.getString("pendingMessageNotificationThreadId", null)
    set(v) = prefs.edit().putString("pendingMessageNotificationThreadId", v).apply()

  var pendingMessageNotificationGroupId: String?
    get() = prefs.getString("pendingMessageNotificationGroupId", null)
    set(v) = prefs.edit().putString("pendingMessageNotificationGroupId", v).apply()

  /** Marks a message notification as pending; blank ids are stored as null. */
  fun setPendingMessageNotification(threadId: String?, groupId: String?) {
    // One editor applies the flag and both ids together; a blank or null id becomes a null put,
    // which removes the key, so no id from an earlier notification is left behind.
    prefs.edit()
      .putBoolean("pendingMessageNotificationActive", true)
      .putString("pendingMessageNotificationThreadId", threadId?.takeIf { it.isNotBlank() })
      .putString("pendingMessageNotificationGroupId", groupId?.takeIf { it.isNotBlank() })
      .apply()
  }

  fun clearPendingMessageNotification() {
    // Removing rather than writing false lets the getters return their defaults of false and null.
    prefs.edit()
      .remove("pendingMessageNotificationActive")
      .remove("pendingMessageNotificationThreadId")
      .remove("pendingMessageNotificationGroupId")
      .apply()
  }

  // Reads the whole stored set on each call.
  fun isOnboardingStepComplete(key: String): Boolean = key in onboardingCompletedSteps

  fun markOnboardingStepComplete(key: String) {
    // Builds a new set instead of changing the one getStringSet returned, which SharedPreferences
    // does not allow; an existing key still causes a write of an identical set.
    onboardingCompletedSteps = onboardingCompletedSteps + key
  }

  fun clearOnboardingStepComplete(key: String) {
    // Removing a key that is not present still writes the unchanged set.
    onboardingCompletedSteps = onboardingCompletedSteps - key
  }

  // Reads both ids and applies the same blank checks as hasCompleteEnrollment.
  fun isEnrolled(): Boolean = hasCompleteEnrollment(deviceId, subjectId)

  /**
   * Forgets this device's enrollment identity together with its heartbeat and onboarding state.
   * The account session and the FCM token are kept.
   */
  fun clearEnrollment() {
    // nextSeq is written back to 1, the same value the getter gives when absent. URL, account,
    // fcmToken, pendingFcmToken, subjectDisplayName, disclosure and pending notification keys are
    // not listed and survive, so a new device-scoped key must be added here to be reset.
    prefs.edit()
      .remove("deviceId").remove("subjectId").remove("enrolledAtIso").putLong("nextSeq", 1L)
      .remove("lastHeartbeatIso")
      .remove("lastHeartbeatStatus")
      .remove("lastHeartbeatAttemptIso")
      .remove("lastHeartbeatSuccessIso")
      .remove("lastHeartbeatFailureIso")
      .remove("lastHeartbeatError")
      .remove("lastHeartbeatNetworkState")
      .remove("heartbeatConsecutiveFailures")
      .remove("partnerSubjectId").remove("onboardingCompletedSteps")
      .remove("setupSex").remove("setupDateOfBirth")
      .remove("onboardingCompletedAtIso").remove("routerOnboardingSkipped").remove("fcmPushTokenId").remove("fcmRegisteredAtIso")
      .remove("timezoneEstablished")
      .remove("deviceNameSuffix").remove("dismissedPartnerInviteKeys")
      .apply()
  }

  // Also drops the account session and URLs, after which webBaseUrl falls back to
  // DEFAULT_WEB_BASE_URL.
  fun clear() = prefs.edit().clear().apply()

  companion object {
    /** Portal fallback when none is stored and none can be derived from the API base URL. */
    const val DEFAULT_WEB_BASE_URL = "https://webportal.example"
  }
}

/**
 * Derives the web portal base URL from the API base URL by stripping the `api.` host prefix —
 * `https://api.portal.example` becomes `https://portal.example`. Returns null for empty input,
 * input without a scheme, or a host that doesn't start with `api.`.
 */
fun deriveWebBaseUrl(apiBaseUrl: String?): String? {
  val trimmed = apiBaseUrl?.trim()?.trimEnd('/').orEmpty()
  if (trimmed.isEmpty()) return null
  // "api.x.example" has no "://" and yields null.
  val schemeEnd = trimmed.indexOf("://")
  if (schemeEnd < 0) return null
  val scheme = trimmed.substring(0, schemeEnd)
  val host = trimmed.substring(schemeEnd + 3)
  if (!host.startsWith("api.")) return null
  return "$scheme://${host.removePrefix("api.")}"
}
