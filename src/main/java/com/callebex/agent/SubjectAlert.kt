package com.callebex.agent

/**
 * Alert raised for one of the subject's devices.
 */
data class SubjectAlert(
    val id: String,
    val deviceId: String?,
    val deviceLabel: String?,
    /** Wire id of the alert kind. */
    val kind: String,
    val severity: String,
    /** Human-readable cause line. */
    val cause: String?,
    val paged: Boolean,
    val raisedAt: String,
    val resolvedAt: String?,
    val offlineStartedAt: String?,
    val tamperFlags: List<String>,
    val proxyPackages: List<String>,
    /** Timezone of the alert row; defaults to "UTC". */
    val timezone: String = "UTC"
)
