package com.callebex.agent

/**
 * Outcome of one heartbeat POST. [code] is the HTTP status, or -1 when no response came back.
 * [consumedSeq] is true for an accepted beat and for a stale-sequence resync, so the caller
 * advances its sequence number in both cases.
 */
internal data class HeartbeatResult(
    val code: Int,
    val accepted: Boolean,
    val consumedSeq: Boolean,
    val canary: Canary? = null,
    val error: String? = null,
)
