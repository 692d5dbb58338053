/*
 * Membership tied to a groupId, with no isSelf flag, unlike GroupMember.
 */
package com.callebex.agent

data class GroupMembership(
    val membershipId: String,
    val groupId: String,
    val displayAlias: String,
    val avatarKey: String?,
    val joinedAt: String,
)
