/*
 * Picks the settings action for a battery-optimization exemption, using the direct request screen
 * when allowed and the app's details page otherwise, plus a status label.
 */
package com.callebex.agent

import android.provider.Settings

object BatteryOptimization {
    const val REQUEST_ACTION = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS

    const val APP_DETAILS_ACTION = Settings.ACTION_APPLICATION_DETAILS_SETTINGS

    fun preferredAction(canRequestDirectly: Boolean): String =
        if (canRequestDirectly) REQUEST_ACTION else APP_DETAILS_ACTION

    fun statusLabel(isIgnoringOptimizations: Boolean): String =
        if (isIgnoringOptimizations) "Battery exemption: ON" else "Battery exemption: needed"
}
