/*
 * Wraps the group status returned after leaving a group.
 */
package com.callebex.agent

data class GroupLeaveResult(
    val status: GroupStatus,
)
