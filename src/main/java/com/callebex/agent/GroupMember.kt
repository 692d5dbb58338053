/*
 * Group member record with a nullable avatarKey, a string joinedAt and an isSelf flag.
 */
package com.callebex.agent

data class GroupMember(
    val membershipId: String,
    val displayAlias: String,
    val avatarKey: String?,
    val joinedAt: String,
    val isSelf: Boolean,
)
