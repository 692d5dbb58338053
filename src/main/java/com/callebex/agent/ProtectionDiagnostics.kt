/*
 * Keeps a rolling log of timestamped event lines in private SharedPreferences and builds a
 * one-line text description of power, network and battery state. record reads the stored lines,
 * appends the new one and writes back only the newest entries, while summary reads the same list
 * for display. snapshot does not touch the log: it queries system services on each call. Each of
 * its three sections catches its own exceptions, so one failed read still leaves the other two in
 * the result.
 */
package com.callebex.agent

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

// ProtectionDiagnostics keeps a bounded local trail of wake-path decisions and
// device conditions.
object ProtectionDiagnostics {
    private const val PREFS = "callebex"
    private const val KEY = "protectionDiagnosticEvents"
    /**
     * Once more than this many lines exist, the oldest are dropped on the next write.
     */
    private const val MAX_EVENTS = 18

    fun record(context: Context, event: String, detail: String? = null) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Event is cut to 40 chars and detail to 180, and a null detail is left out, so
        // record(ctx, "wake") stores "<time> | wake" with no trailing separator.
        val line = listOfNotNull(
            Heartbeat.nowIso(),
            event.trim().take(40),
            detail?.trim()?.take(180),
        ).joinToString(" | ")
        // A detail with inner newlines is split into several entries on the next read. With 18
        // lines stored, adding one drops the oldest; apply() persists asynchronously.
        val next = (readLines(context) + line).takeLast(MAX_EVENTS)
        prefs.edit().putString(KEY, next.joinToString("\n")).apply()
    }

    fun summary(context: Context, limit: Int = 8): String {
        // A zero or negative limit is raised to 1, so limit = -5 returns only the newest line.
        val lines = readLines(context).takeLast(limit.coerceAtLeast(1))
        return lines.ifEmpty { listOf("No wake diagnostics recorded yet.") }.joinToString("\n")
    }

    fun snapshot(context: Context): String =
        listOf(
            powerSnapshot(context),
            networkSnapshot(context),
            batterySnapshot(context),
        ).joinToString("; ")

    /**
     * An absent key gives an empty list, and blank lines are skipped.
     */
    private fun readLines(context: Context): List<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)
            ?.lines()
            .orEmpty()
            .filter { it.isNotBlank() }

    private fun powerSnapshot(context: Context): String {
        return try {
            val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val idle = power.isDeviceIdleMode
            val saver = power.isPowerSaveMode
            val ignoring = power.isIgnoringBatteryOptimizations(context.packageName)
            // appStandbyBucket exists only from API 28, so older devices report "unknown".
            val standby = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                (context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
                    .appStandbyBucket
                    .standbyBucketName()
            } else {
                "unknown"
            }
            "power idle=$idle saver=$saver batteryExempt=$ignoring standby=$standby"
        } catch (e: Exception) {
            "power read failed"
        }
    }

    private fun networkSnapshot(context: Context): String {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // These early returns still yield a normal section string rather than a failure.
            val active = cm.activeNetwork ?: return "network none"
            val caps = cm.getNetworkCapabilities(active) ?: return "network no capabilities"
            val transports = buildList {
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cellular")
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
            }.ifEmpty { listOf("unknown") }
            val internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            "network ${transports.joinToString("+")} internet=$internet validated=$validated vpn=${transports.contains("vpn")}"
        } catch (e: Exception) {
            "network read failed"
        }
    }

    private fun batterySnapshot(context: Context): String {
        return try {
            val manager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val level = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            // A null receiver returns the sticky battery-changed intent without registering
            // anything.
            val intent = context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            )
            // A missing intent or extra gives -1, which matches neither status, so charging is
            // false.
            val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
            "battery ${level.coerceIn(0, 100)}% charging=$charging"
        } catch (e: Exception) {
            "battery read failed"
        }
    }

    /**
     * Maps a standby bucket constant to a label. RESTRICTED gets its name only on API 31+, and
     * below that it prints as "bucket_" plus the raw number, like any unlisted value.
     */
    private fun Int.standbyBucketName(): String =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            "unknown"
        } else when (this) {
            UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "active"
            UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "working_set"
            UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "frequent"
            UsageStatsManager.STANDBY_BUCKET_RARE -> "rare"
            UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "restricted" else "bucket_$this"
            }
            else -> "bucket_$this"
        }
}
