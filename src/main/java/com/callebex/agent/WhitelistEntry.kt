/*
 * Holds one domain whitelist request with its timestamps and event history.
 */
package com.callebex.agent

data class WhitelistEntry(
    val id: String,
    val requestedDomain: String,
    val canonicalDomain: String,
    val href: String,
    val state: String,
    val requestedAt: String,
    val decidedAt: String?,
    val decisionNote: String?,
    val deletedAt: String?,
    val events: List<WhitelistEvent>,
) {
    /**
     * Unknown states show as pending; denied with deletedAt set shows as removed.
     */
    fun statusLabel(): String = when (state) {
        "approved" -> "✓ Active"
        "denied" -> if (deletedAt != null) "✕ Removed" else "✕ Denied"
        else -> "⏳ Pending"
    }
}
