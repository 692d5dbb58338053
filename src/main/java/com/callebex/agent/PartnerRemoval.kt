/*
 * Immutable value with ok and removed flags plus a notified count.
 */
package com.callebex.agent

data class PartnerRemoval(
    val ok: Boolean,
    val removed: Boolean,
    val notified: Int,
)
