/*
 * Records one state change with its optional actor and note.
 */
package com.callebex.agent

data class BlacklistEvent(
    val toState: String,
    val actorEmail: String?,
    val note: String?,
    val createdAt: String,
)
