package com.callebex.agent

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Device admin that makes uninstalling CalleBex a visible step. Disabling it records the
 * `device_admin_revoked` tamper flag, which the next heartbeats report.
 */
class AnchorDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onDisabled(context: Context, intent: Intent) {
        TamperState.add(REVOKED_FLAG)
        ProtectionDiagnostics.record(context, "device_admin_disabled")
        super.onDisabled(context, intent)
    }

    companion object {
        const val REVOKED_FLAG = "device_admin_revoked"

        fun component(context: Context): ComponentName = ComponentName(context, AnchorDeviceAdminReceiver::class.java)

        /** The system screen that asks the user to activate this device admin. */
        fun activationIntent(context: Context): Intent =
            Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, component(context))
                .putExtra(
                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "Lets your accountability partners see if CalleBex protection is switched off.",
                )
    }
}
