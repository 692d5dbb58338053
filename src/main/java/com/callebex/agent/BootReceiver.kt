/*
 * After a boot, a quick-boot power-on or a user unlock, an enrolled install first logs a
 * diagnostics snapshot and then restarts the heartbeat and VPN services.
 */
package com.callebex.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action ends the call quietly.
        val action = intent?.action ?: return
        if (
            action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_USER_UNLOCKED &&
            action != "android.intent.action.QUICKBOOT_POWERON"
        ) {
            return
        }
        try {
            val appContext = context.applicationContext
            val store = Store(appContext)
            if (!store.isEnrolled()) return
            // The key embeds the action, such as receiver_android.intent.action.BOOT_COMPLETED, so
            // each trigger is recorded apart.
            ProtectionDiagnostics.record(
                appContext,
                "receiver_$action",
                ProtectionDiagnostics.snapshot(appContext),
            )
            HeartbeatService.start(appContext)
            AnchorVpnService.start(appContext)
        } catch (_: Exception) {
            // Never let restart work crash the platform receiver.
        }
    }
}
