/*
 * Holds one subject's alert list along with its generation timestamp.
 */
package com.callebex.agent

data class SubjectAlerts(
    val subjectId: String,
    val displayName: String,
    val generatedAt: String,
    val alerts: List<SubjectAlert>,
)
