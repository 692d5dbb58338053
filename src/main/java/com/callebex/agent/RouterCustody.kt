/*
 * Custody status with display copy, an attention flag, optional names and optional timestamp
 * strings.
 */
package com.callebex.agent

data class RouterCustody(
    val status: String,
    val copy: String,
    val needsAttention: Boolean,
    val partnerDisplayName: String?,
    val trustedPersonName: String?,
    val confirmedAt: String?,
    val expiresAt: String?,
    val updatedAt: String?
)
