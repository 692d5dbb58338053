package com.callebex.agent

/** Result of retiring a device. */
data class DeviceRetirement(
    val ok: Boolean,
    val deviceId: String,
    val retiredAt: String,
    val notified: Int,
)
