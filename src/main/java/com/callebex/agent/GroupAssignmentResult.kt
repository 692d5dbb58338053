/*
 * Group assignment outcomes: assigned with a status, a minor needing a guardian, or failure with a
 * message.
 */
package com.callebex.agent

sealed class GroupAssignmentResult {
    data class Assigned(val status: GroupStatus) : GroupAssignmentResult()
    object MinorRequiresGuardian : GroupAssignmentResult()
    data class Failed(val message: String) : GroupAssignmentResult()
}
