/*
 * Immutable snapshot of a subject's group eligibility, optional membership and gender bucket,
 * members and recent shares.
 */
package com.callebex.agent

data class GroupStatus(
    val subjectId: String,
    val eligible: Boolean,
    val eligibilityReason: String,
    val guardianRequired: Boolean,
    val genderBucket: String?,
    val membership: GroupMembership?,
    val members: List<GroupMember>,
    val recentShares: List<GroupShare>,
)
