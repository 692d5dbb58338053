/*
 * One group message carrying its sender's alias, avatar key and self flag; senderMembershipId,
 * body and bodyRedactedAt may be null.
 */
package com.callebex.agent

data class GroupMessage(
    val id: String,
    val groupId: String,
    val senderMembershipId: String?,
    val senderDisplayAlias: String,
    val senderAvatarKey: String?,
    val senderIsSelf: Boolean,
    val body: String?,
    val bodyRedactedAt: String?,
    val createdAt: String,
)
