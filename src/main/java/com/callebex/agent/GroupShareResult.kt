/*
 * Pairs one GroupShare with a GroupStatus as a single result.
 */
package com.callebex.agent

data class GroupShareResult(
    val share: GroupShare,
    val status: GroupStatus,
)
