/*
 * Holds one partner invite record, with timestamps kept as strings; the URL and acceptance and
 * revocation fields may be null.
 */
package com.callebex.agent

data class PartnerInvite(
    val id: String,
    val subjectId: String,
    val contactType: String,
    val contactValue: String,
    val partnerDisplayName: String,
    val inviteUrl: String?,
    val expiresAt: String,
    val acceptedAt: String?,
    val acceptedByAccountId: String?,
    val revokedAt: String?,
    val createdAt: String,
)
