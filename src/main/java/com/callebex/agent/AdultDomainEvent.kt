/*
 * One status change in a submission's review history, with an optional actor email and note.
 */
package com.callebex.agent

data class AdultDomainEvent(
    val toStatus: String,
    val actorEmail: String?,
    val note: String?,
    val createdAt: String
)
