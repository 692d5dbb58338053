package com.callebex.agent

/**
 * Snapshot of the device's setup state, reported by the agent itself. Pure data, no Android types.
 * A field is null when it can't be read on this device.
 */
data class SetupTelemetry(
    /** Always-On VPN enabled for this app. */
    val alwaysOnVpn: Boolean?,
    /** App excluded from battery optimization. */
    val batteryOptimizationExempt: Boolean?,
    /** Notification permission granted. */
    val notificationPermission: Boolean?,
    /** Device administrator active. */
    val deviceAdminActive: Boolean?,
)
