/*
 * On a shutdown, reboot or quick-boot power-off broadcast, reads the stored base URL and device
 * id, then sends one heartbeat flagged as shutting down on a background thread. The receiver waits
 * at most four seconds for that thread, and the stored counter, time and status are updated only
 * when the send reports the sequence number consumed.
 */
package com.callebex.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager

/**
 * Sends a last heartbeat, flagged as shutting down, when the device powers off or reboots.
 */
class ShutdownReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action !in SHUTDOWN_ACTIONS) return

        val appContext = context.applicationContext
        val store = Store(appContext)
        val baseUrl = store.baseUrl
        val deviceId = store.deviceId
        // Without both stored values there is nowhere to send, so the broadcast is ignored.
        if (baseUrl.isNullOrBlank() || deviceId.isNullOrBlank()) return

        // The sequence is read up front and advanced only after a consumed send, so a failed
        // beacon leaves it for the next heartbeat.
        val seq = store.nextSeq
        val batteryPct = readBattery(context)
        val beacon = Thread {
            val outcome = Heartbeat.send(
                baseUrl = baseUrl,
                deviceId = deviceId,
                seq = seq,
                battery = batteryPct,
                shuttingDown = true,
                connectTimeoutMs = 3500,
                readTimeoutMs = 3500
            )
            if (outcome.consumedSeq) {
                store.nextSeq = seq + 1
                store.lastHeartbeatIso = Heartbeat.nowIso()
                store.lastHeartbeatStatus = "shutdown beacon sent"
            }
        }
        beacon.start()
        // Wait a bounded time so the beacon has a chance to go out before power-off.
        try {
            beacon.join(SEND_BUDGET_MS)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so the interruption is not lost.
            Thread.currentThread().interrupt()
        }
    }

    private fun readBattery(context: Context): Int? = try {
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Readings outside 0..100 become null instead of a bogus percentage.
        manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            .takeIf { it in 0..100 }
    } catch (e: Exception) {
        null
    }

    private companion object {
        private const val SEND_BUDGET_MS = 4_000L
        private val SHUTDOWN_ACTIONS = setOf(
            Intent.ACTION_SHUTDOWN,
            Intent.ACTION_REBOOT,
            "android.intent.action.QUICKBOOT_POWEROFF"
        )
    }
}
