package com.callebex.agent

/**
 * senderIsSelf is a separate field because senderAccountId may be null.
 */
data class MessageItem(
    val id: String,
    val threadId: String,
    val senderAccountId: String?,
    val senderDisplayLabel: String?,
    val senderIsSelf: Boolean,
    val body: String?,
    val bodyRedactedAt: String?,
    val createdAt: String,
)
