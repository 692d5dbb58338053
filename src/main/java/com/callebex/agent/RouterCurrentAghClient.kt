/*
 * Immutable record of a client's two ids, label, state and creation-time string.
 */
package com.callebex.agent

data class RouterCurrentAghClient(
    val id: String,
    val clientId: String,
    val label: String,
    val state: String,
    val createdAt: String
)
