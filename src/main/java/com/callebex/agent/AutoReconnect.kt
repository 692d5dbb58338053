package com.callebex.agent

/**
 * Pure auto-reconnect policy with no Android dependencies (JVM-unit-testable).
 */
object AutoReconnect {
    /**
     * Returns true when an automatic (re)connect attempt should run now: the
     * user is enrolled, has granted VPN consent, and no tunnel is currently up.
     */
    fun shouldAutoReconnect(enrolled: Boolean, consentGranted: Boolean, tunnelUp: Boolean): Boolean =
        enrolled && consentGranted && !tunnelUp
}
