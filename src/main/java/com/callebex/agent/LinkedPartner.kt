package com.callebex.agent

/**
 * accountId may be null, and isSelfPartner marks the user's own entry.
 */
data class LinkedPartner(
    val partnerId: String,
    val accountId: String?,
    val email: String,
    val displayName: String,
    val linkedAt: String,
    val isSelfPartner: Boolean,
)
