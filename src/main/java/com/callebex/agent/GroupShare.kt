/*
 * Describes one membership's share for a date within a group, including its edit, missed and
 * follow-up state.
 */
package com.callebex.agent

/**
 * Timestamps are plain strings, and only some are nullable.
 */
data class GroupShare(
    val id: String,
    val groupId: String,
    val membershipId: String,
    val displayAlias: String,
    val avatarKey: String?,
    val date: String,
    val submittedAt: String?,
    val edited: Boolean,
    val editedAt: String?,
    val missedAt: String?,
    val unfavorableAnswerKeys: List<String>,
    val needsFollowUp: Boolean,
    val sharedAt: String,
)
