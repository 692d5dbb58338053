/*
 * One recorded state change of an entry, with optional actor and note.
 */
package com.callebex.agent

data class WhitelistEvent(
    val toState: String,
    val actorEmail: String?,
    val note: String?,
    val createdAt: String,
)
