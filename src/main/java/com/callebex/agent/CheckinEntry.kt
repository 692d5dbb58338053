/*
 * Records one subject's check-in for a date: deadline, keyed answers, optional notes, and nullable
 * submitted, edited and missed timestamps.
 */
package com.callebex.agent

data class CheckinEntry(
    val id: String,
    val subjectId: String,
    val date: String,
    val deadlineAt: String,
    val answers: Map<String, Boolean>,
    val notes: String?,
    val submittedAt: String?,
    val edited: Boolean,
    val editedAt: String?,
    val missedAt: String?,
    val unfavorableAnswerKeys: List<String>,
    val needsFollowUp: Boolean
)
