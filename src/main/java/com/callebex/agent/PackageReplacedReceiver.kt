/*
 * Reacts to this app's own package being replaced. For enrolled installs it records a diagnostics
 * snapshot under a receiver tag, marks the reconnect reason, and then starts HeartbeatService and
 * AnchorVpnService.
 */
package com.callebex.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PackageReplacedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        // Any Throwable from these steps is caught and dropped, so a failure skips the remaining
        // steps instead of crashing the receiver.
        try {
            val store = Store(context.applicationContext)
            // Installs that are not enrolled do nothing.
            if (!store.isEnrolled()) return
            ProtectionDiagnostics.record(
                context.applicationContext,
                "receiver_package_replaced",
                ProtectionDiagnostics.snapshot(context.applicationContext),
            )
            ReconnectReason.markAutoPostUpdate()
            HeartbeatService.start(context.applicationContext)
            AnchorVpnService.start(context.applicationContext)
        } catch (_: Throwable) {
        }
    }
}
