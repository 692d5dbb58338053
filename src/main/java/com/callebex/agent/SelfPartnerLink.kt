package com.callebex.agent

/** Result of linking a partner to the account itself. */
data class SelfPartnerLink(
    val subjectId: String,
    val partnerId: String,
    /** True if the partner was already linked. */
    val alreadyLinked: Boolean,
)
