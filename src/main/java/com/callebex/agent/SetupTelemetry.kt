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

/**
 * The always-on VPN state to report: the user's recorded ack counts as on, since the system
 * setting is often unreadable to apps; without an ack the system reading (null if it failed) is
 * reported as is.
 */
fun reportedAlwaysOnVpnState(system: Boolean?, acked: Boolean): Boolean? = if (acked) true else system
