/*
 * Scheduled offline period for a subject; start, end and timezone stay plain strings.
 */
package com.callebex.agent

data class PlannedOfflineWindow(
    val id: String,
    val subjectId: String,
    val startAt: String,
    val endAt: String,
    val timezone: String,
    val note: String,
    val canceledAt: String?,
)
