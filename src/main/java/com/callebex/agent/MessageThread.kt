package com.callebex.agent

/**
 * One conversation between a Vower (subjectId) and one of its linked partners (partnerAccountId).
 * displayLabel names the other side as the signed-in account sees it.
 */
data class MessageThread(
    val id: String,
    val subjectId: String,
    val partnerAccountId: String,
    val displayLabel: String,
    val unreadCount: Int,
    val lastMessage: MessageItem?,
)
