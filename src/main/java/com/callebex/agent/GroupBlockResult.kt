/*
 * Carries the membership id that a block reports as blocked.
 */
package com.callebex.agent

data class GroupBlockResult(
    val blockedMembershipId: String,
)
