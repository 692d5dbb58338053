package com.callebex.agent

/**
 * What to do with the pending message queue.
 */
enum class PendingMessagesDecision {
    Apply,

    Hold,

    None,
}
