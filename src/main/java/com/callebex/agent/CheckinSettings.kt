/*
 * Stores a subject's daily check-in deadline time and timezone as strings.
 */
package com.callebex.agent

data class CheckinSettings(
    val subjectId: String,
    val deadlineTime: String,
    val timezone: String
)
