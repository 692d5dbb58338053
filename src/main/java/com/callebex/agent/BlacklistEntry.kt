/*
 * Holds one blocked-domain record with its lifecycle timestamps and state-change events.
 */
package com.callebex.agent

data class BlacklistEntry(
    val id: String,
    val requestedDomain: String,
    val canonicalDomain: String,
    val href: String,
    val state: String,
    val note: String?,
    val addedAt: String,
    val removedAt: String?,
    val removalNote: String?,
    val deletedAt: String?,
    val events: List<BlacklistEvent>,
) {
    /**
     * Maps the two known states to labels; any other state string is shown unchanged.
     */
    fun statusLabel(): String =
        when (state) {
            "active" -> "Active block"
            "removed" -> "Removed"
            else -> state
        }
}
