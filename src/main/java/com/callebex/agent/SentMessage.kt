package com.callebex.agent

/** Result of sending a message. */
data class SentMessage(
    val message: MessageItem,
    /** Number of devices notified. */
    val notified: Int
)
