/*
 * Records one safety report within a group, with its review status and resolution details.
 */
package com.callebex.agent

/**
 * Both reported targets and all resolution fields are nullable.
 */
data class GroupSafetyReport(
    val id: String,
    val groupId: String,
    val reporterMembershipId: String,
    val reportedMembershipId: String?,
    val reportedMessageId: String?,
    val reason: String,
    val details: String?,
    val status: String,
    val resolutionNote: String?,
    val resolvedBy: String?,
    val resolvedAt: String?,
    val createdAt: String,
)
