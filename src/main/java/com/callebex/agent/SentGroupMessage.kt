package com.callebex.agent

/** Result of sending a group message. */
data class SentGroupMessage(
    val message: GroupMessage,
    /** Number of devices notified. */
    val notified: Int
)
