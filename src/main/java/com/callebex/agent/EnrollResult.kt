package com.callebex.agent

/**
 * Result of an enrollment attempt.
 */
data class EnrollResult(
    val ok: Boolean,
    val deviceId: String? = null,
    val subjectId: String? = null,
    val error: String? = null,
)
