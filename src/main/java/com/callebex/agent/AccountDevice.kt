package com.callebex.agent

/** One phone enrolled for the signed-in Vower; retiredAt is set once it has been retired. */
data class AccountDevice(
    val deviceId: String,
    val label: String,
    val enrolledAt: String,
    val lastHeartbeatAt: String?,
    val retiredAt: String?,
)
