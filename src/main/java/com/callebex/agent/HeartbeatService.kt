package com.callebex.agent

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The always-on shell. A foreground service that owns the heartbeat schedule:
 * immediately on start, then every 5 seconds. Failures back off exponentially.
 *
 * START_STICKY: if the system kills the process the service is recreated
 * and resumes (it reads the persisted seq/baseUrl and continues).
 */
class HeartbeatService : Service() {
    private lateinit var store: Store
    private val running = AtomicBoolean(false)
    private var worker: Thread? = null
    private var shutdownReceiver: ShutdownReceiver? = null
    private val resolver: CanaryResolver = DohCanaryResolver()

    override fun onCreate() {
        super.onCreate()
        store = Store(this)
        ProtectionDiagnostics.record(this, "heartbeat_service_onCreate", ProtectionDiagnostics.snapshot(this))
        registerShutdownReceiver()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After a START_STICKY restart the intent is null, which is recorded as "normal".
        ProtectionDiagnostics.record(this, "heartbeat_service_start", intent?.action ?: "normal")
        // Every startForegroundService call obliges the service to call startForeground, so this
        // runs even when the loop is already running.
        startInForeground()
        // onStartCommand runs on every start and nudge. compareAndSet keeps a single loop thread
        // per service instance.
        if (running.compareAndSet(false, true)) {
            val t = Thread({ loop() }, "heartbeat-loop").apply { isDaemon = true }
            t.start()
            worker = t
        }
        // The system recreates the service after a kill and calls onStartCommand with a null
        // intent, which restarts the loop from stored state.
        return START_STICKY
    }

    /** First beat is immediate; then every [INTERVAL_MS]. Failures back off. */
    private fun loop() {
        var backoff = INTERVAL_MS
        while (running.get()) {
            val base = store.baseUrl
            val deviceId = store.deviceId

            if (base.isNullOrBlank() || deviceId.isNullOrBlank()) {
                // Before enrollment, failure counters and backoff are left unchanged and no status
                // is written.
                sleep(INTERVAL_MS) // not enrolled yet; try again next interval
                continue
            }

            // The sequence is read here but stored only once the server consumes it, so a failed
            // send resends the same seq on the next pass.
            val seq = store.nextSeq
            // Fresh signals at send time.
            val live = readLiveState()
            // The attempt time is stored before the send, so a send that hangs still leaves a
            // recorded attempt.
            store.lastHeartbeatAttemptIso = Heartbeat.nowIso()
            store.lastHeartbeatNetworkState = readNetworkSummary()
            ProtectionDiagnostics.record(this, "heartbeat_attempt", ProtectionDiagnostics.snapshot(this))
            // The alert is reconciled before the network call, so a slow or failing beat does not
            // delay it.
            updateProxyNotification(live.proxyPackages)
            val result = Heartbeat.send(
                baseUrl = base,
                deviceId = deviceId,
                seq = seq,
                battery = readBattery(),
                focusMode = false,
                flags = live.flags,
                proxyPackages = live.proxyPackages.toList(),
                setupTelemetry = readSetupTelemetry(),
                reconnectReason = ReconnectReason.consume()
            )

            if (result.consumedSeq) {
                val heartbeatTime = Heartbeat.nowIso()
                ProtectionDiagnostics.record(this, "heartbeat_success", "code=${result.code}")
                store.nextSeq = seq + 1 // seq + 1 even on stale_seq resync
                store.lastHeartbeatIso = heartbeatTime
                store.lastHeartbeatSuccessIso = heartbeatTime
                store.lastHeartbeatFailureIso = null
                store.lastHeartbeatError = null
                store.heartbeatConsecutiveFailures = 0
                store.lastHeartbeatStatus = if (result.accepted) "ok" else "stale_seq (resynced)"
                result.canary?.let { maybeResolveCanary(it) }
                backoff = INTERVAL_MS
                sleep(INTERVAL_MS)
            } else {
                val status = classifyHeartbeatFailure(result)
                ProtectionDiagnostics.record(this, "heartbeat_failure", status)
                store.lastHeartbeatFailureIso = Heartbeat.nowIso()
                store.lastHeartbeatError = status
                store.heartbeatConsecutiveFailures = store.heartbeatConsecutiveFailures + 1
                store.lastHeartbeatStatus = "retry: $status"
                // The wait uses the current backoff before it doubles, so the first failure waits
                // only INTERVAL_MS.
                sleep(backoff)
                // Backoff doubles after each failed beat and is capped: waits run 5 s, 10 s, 20 s,
                // 30 s, 30 s and so on. A consumed beat resets it to INTERVAL_MS.
                backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
            }
        }
    }

    private fun sleep(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag swallowed by sleep. onDestroy clears running first, so
            // the loop sees it at the while check and exits without another send.
            Thread.currentThread().interrupt()
        }
    }

    /** Resolve the canary off the beat cadence. */
    private fun maybeResolveCanary(canary: Canary) {
        // Dispatch the canary on a background thread (DNS can block).
        val t = Thread({ CanaryDispatcher.dispatch(canary, resolver) }, "canary-resolve")
        t.isDaemon = true
        t.start()
    }

    private fun readBattery(): Int? = try {
        val bm = getSystemService(BATTERY_SERVICE) as BatteryManager
        val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Values outside 0..100, such as an unsupported-property result, are sent as null rather
        // than as a percentage.
        pct.takeIf { it in 0..100 }
    } catch (_: Exception) {
        null
    }

    /**
     * Builds the setup telemetry. Each signal reads its live system state; the always-on
     * signal combines the system setting with the user's recorded ack. A read that throws
     * yields `null` for that signal.
     */
    private fun readSetupTelemetry(): SetupTelemetry {
        val systemAlwaysOn = readSystemAlwaysOnVpn()
        // The system setting, which may be null, is combined with the recorded onboarding step.
        // The rule for combining them lives in reportedAlwaysOnVpnState.
        val reportedAlwaysOn = reportedAlwaysOnVpnState(systemAlwaysOn, store.isOnboardingStepComplete(STEP_ALWAYS_ON_ACK))
        return SetupTelemetry(
            alwaysOnVpn = reportedAlwaysOn,
            batteryOptimizationExempt = readBatteryOptimizationExempt(),
            notificationPermission = readNotificationPermissionGranted(),
            deviceAdminActive = readDeviceAdminActive()
        )
    }

    /** True iff the system lists CalleBex as the always-on VPN app; null if the read fails. */
    private fun readSystemAlwaysOnVpn(): Boolean? = try {
        // An unset setting reads as null, which compares unequal and gives false rather than null.
        val setting = Settings.Secure.getString(contentResolver, "always_on_vpn_app")
        setting == packageName
    } catch (e: Exception) {
        Log.w(TAG, "always-on VPN setup read failed", e)
        null
    }

    /** Whether the OS has exempted CalleBex from battery optimization (`POWER_SERVICE`). */
    private fun readBatteryOptimizationExempt(): Boolean? = try {
        val power = getSystemService(POWER_SERVICE) as PowerManager
        power.isIgnoringBatteryOptimizations(packageName)
    } catch (e: Exception) {
        Log.w(TAG, "battery optimization setup read failed", e)
        null
    }

    /**
     * Whether notifications are permitted. Below API 33 no runtime grant is needed;
     * on API 33+ this is the POST_NOTIFICATIONS runtime grant.
     */
    private fun readNotificationPermissionGranted(): Boolean? = try {
        // Short-circuits below API 33, so the permission is only checked where the runtime grant
        // exists.
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
    } catch (e: Exception) {
        Log.w(TAG, "notification permission setup read failed", e)
        null
    }

    /** Whether CalleBex is an active device admin (`DevicePolicyManager`). */
    private fun readDeviceAdminActive(): Boolean? = try {
        val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        dpm.isAdminActive(ComponentName(this, AnchorDeviceAdminReceiver::class.java))
    } catch (e: Exception) {
        Log.w(TAG, "device-admin setup read failed", e)
        null
    }

    private fun readNetworkSummary(): String = try {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // A return inside the try expression returns this text from the function directly.
        val active = cm.activeNetwork ?: return "no active network"
        val caps = cm.getNetworkCapabilities(active) ?: return "active network without capabilities"
        val transports = buildList {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cellular")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
        }.ifEmpty { listOf("unknown transport") }
        val internet = if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            "internet"
        } else {
            "no internet capability"
        }
        val validated = if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            "validated"
        } else {
            "not validated"
        }
        "network: ${transports.joinToString("+")}, $internet, $validated"
    } catch (e: Exception) {
        Log.w(TAG, "network summary read failed", e)
        "network read failed"
    }

    private fun classifyHeartbeatFailure(result: HeartbeatResult): String {
        // Code -1 means no HTTP status came back, so the failure is classified from the error
        // text. Checks run in order, so a message containing both "timeout" and "Unable to
        // resolve" is reported as a timeout.
        if (result.code == -1) {
            val raw = result.error?.trim().orEmpty()
            return when {
                raw.contains("timeout", ignoreCase = true) -> "network timeout"
                raw.contains("Unable to resolve", ignoreCase = true) ||
                    raw.contains("NameResolution", ignoreCase = true) ||
                    raw.contains("No address", ignoreCase = true) -> "DNS lookup failed"
                raw.contains("Connection refused", ignoreCase = true) -> "API connection refused"
                raw.isNotBlank() -> "network error: ${raw.take(80)}"
                else -> "network error"
            }
        }
        // For example, "HTTP 503: busy". A blank error gives just "HTTP 503", and longer errors
        // are cut to 80 characters.
        return "HTTP ${result.code}${result.error?.takeIf { it.isNotBlank() }?.let { ": ${it.take(80)}" }.orEmpty()}"
    }

    /** Live circumvention signals collected at send time. */
    private data class LiveState(val flags: List<String>, val proxyPackages: Set<String>)

    /**
     * Reads all live circumvention signals at once so they are sampled together.
     * A failed read is logged and that signal falls back to false / empty.
     */
    private fun readLiveState(): LiveState {
        val systemVpnTransport = try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // Checks every network, not only the default one. A network without capabilities
            // counts as non-VPN.
            val perNetVpnFlags = cm.allNetworks.map { net ->
                cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
            }
            CircumventionDetector.anyNetworkHasVpnTransport(perNetVpnFlags)
        } catch (e: Exception) {
            Log.w(TAG, "VPN-transport read failed", e)
            false
        }
        val installedPackages = try {
            packageManager.getInstalledPackages(0).map { it.packageName }.toSet()
        } catch (e: Exception) {
            Log.w(TAG, "installedPackages read failed", e)
            emptySet()
        }
        /**
         * Flags and proxy packages come from the same package snapshot, so they agree within one
         * beat. Recorded tamper flags (TamperState) are merged in.
         */
        val flags = CircumventionDetector.mergeFlags(
            TamperState.snapshot(),
            CircumventionDetector.liveFlags(AnchorVpnService.tunnelUp, systemVpnTransport, installedPackages)
        )
        val proxyPackages = CircumventionDetector.installedProxyApps(installedPackages)
        return LiveState(flags, proxyPackages)
    }

    /** Proxy packages seen on the previous beat, to post/cancel the alert on change. */
    private var lastProxyPackages: Set<String> = emptySet()

    /**
     * Posts or cancels the proxy-app alert when the installed proxy set changes.
     * Updates lastProxyPackages unconditionally and isolates failures.
     */
    private fun updateProxyNotification(curr: Set<String>) {
        try {
            // Any other transition, such as an unchanged set, leaves the current notification as
            // it is.
            when (CircumventionDetector.notificationTransition(lastProxyPackages, curr)) {
                CircumventionDetector.NotifyAction.POST -> postProxyNotification(curr)
                CircumventionDetector.NotifyAction.CANCEL -> cancelProxyNotification()
                else -> {}
            }
        } catch (_: Exception) {
            // A failed notification must not silence the beat; the next round reconciles from
            // its own curr.
        } finally {
            // The tracker is always updated, so the next round compares against this curr.
            lastProxyPackages = curr
        }
    }

    private fun postProxyNotification(packages: Set<String>) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // An alerting channel (IMPORTANCE_HIGH), separate from the service's low-noise channel.
        nm.createNotificationChannel(
            NotificationChannel(
                ALERT_CHANNEL_ID,
                "CalleBex alerts",
                NotificationManager.IMPORTANCE_HIGH
            )
        )
        // From API 33 the notification permission can be denied at runtime; then nothing is posted.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The channel is still created when posting is denied, so it exists once permission is
            // granted.
            return
        }
        // Sorting keeps the text stable for the same set, for example "Remove A, B".
        val names = packages.sorted().joinToString(", ") { friendlyName(it) }
        val builder = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setContentTitle("Remove $names")
            .setContentText("It can bypass the CalleBex filter.")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("Remove $names — it can bypass the CalleBex filter.")
            )
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        // Deep-links to the suspect package's app details.
        appDetailsPendingIntent(packages)?.let { builder.setContentIntent(it) }
        val notification = builder.build()
        // A fixed ID replaces the previous alert instead of stacking alerts, and
        // cancelProxyNotification clears it with the same ID.
        nm.notify(ALERT_NOTIFICATION_ID, notification)
    }

    /**
     * An immutable PendingIntent that opens the app details of the package chosen by
     * deepLinkTargetPackage. It takes no destructive action in the app.
     */
    private fun appDetailsPendingIntent(packages: Set<String>): PendingIntent? {
        val target = CircumventionDetector.deepLinkTargetPackage(packages) ?: return null
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", target, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_IMMUTABLE is required on API 31+. The fixed request code with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent slot for this alert.
        return PendingIntent.getActivity(
            this,
            ALERT_PENDING_INTENT_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun cancelProxyNotification() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(ALERT_NOTIFICATION_ID)
    }

    /** Registers for shutdown, reboot and quickboot power-off broadcasts. */
    private fun registerShutdownReceiver() {
        // Guards against registering the same receiver twice in one instance.
        if (shutdownReceiver != null) return
        val receiver = ShutdownReceiver()
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SHUTDOWN)
            addAction(Intent.ACTION_REBOOT)
            // The platform SDK has no constant for this action, so it is matched by its literal
            // string.
            addAction("android.intent.action.QUICKBOOT_POWEROFF")
        }
        // NOT_EXPORTED: only the system broadcasts shutdown intents.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        shutdownReceiver = receiver
    }

    private fun startInForeground() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "CalleBex agent",
                NotificationManager.IMPORTANCE_LOW
            ).apply { setShowBadge(false) }
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("CalleBex active")
            .setContentText("Sending signed heartbeats")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // API 29+: declare the dataSync foreground service type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        ProtectionDiagnostics.record(this, "heartbeat_service_onDestroy", ProtectionDiagnostics.snapshot(this))
        running.set(false)
        // The interrupt wakes the loop from its sleep, so it stops promptly instead of waiting up
        // to 30 s.
        worker?.interrupt()
        shutdownReceiver?.let {
            try {
                // unregisterReceiver throws if the receiver is not registered. That case is
                // ignored so teardown still completes.
                unregisterReceiver(it)
            } catch (_: Exception) {
            }
        }
        shutdownReceiver = null
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        ProtectionDiagnostics.record(this, "heartbeat_service_onTaskRemoved", ProtectionDiagnostics.snapshot(this))
        super.onTaskRemoved(rootIntent)
    }

    // If the foreground-service timeout fires, stop at once: no stopForeground grace,
    // no idle wait — stopSelf and let the heartbeat gap register.
    override fun onTimeout(startId: Int, fgsType: Int) {
        // Clearing running without an interrupt lets the current sleep or send finish. The loop
        // then exits at its next check, and onDestroy from stopSelf interrupts it anyway.
        running.set(false)
        stopSelf()
    }

    private fun friendlyName(pkg: String): String = CircumventionDetector.friendlyName(pkg)

    companion object {
        private const val CHANNEL_ID = "callebex_agent"
        private const val NOTIFICATION_ID = 1001
        private const val INTERVAL_MS = 5_000L
        private const val MAX_BACKOFF_MS = 30_000L
        private const val TAG = "HeartbeatService"
        private const val STEP_ALWAYS_ON_ACK = "always_on_ack"
        // Serializes rescue beats with one another, so two nudges never send the same nextSeq at
        // once.
        private val rescueLock = Any()

        // The proxy alert has its own channel and id, separate from the service's low-importance
        // channel.
        private const val ALERT_CHANNEL_ID = "callebex_alerts"
        private const val ALERT_NOTIFICATION_ID = 1003
        private const val ALERT_PENDING_INTENT_REQUEST_CODE = 1002

        fun start(context: Context) {
            val intent = Intent(context, HeartbeatService::class.java)
            // The service must then call startForeground promptly, which onStartCommand does on
            // every start.
            ContextCompat.startForegroundService(context, intent)
        }

        /** Starts the foreground heartbeat service after a wake source nudge. */
        fun startForNudge(context: Context) {
            val intent = Intent(context, HeartbeatService::class.java)
                .setAction("com.callebex.agent.HEARTBEAT_NUDGE")
            ContextCompat.startForegroundService(context, intent)
        }

        /** Performs one immediate heartbeat without waiting for the shell loop's next tick. */
        fun sendRescueHeartbeat(context: Context, wakeSource: String = "fcm_nudge") {
            Thread({
                synchronized(rescueLock) {
                    val appContext = context.applicationContext
                    // The companion has no service instance, so it opens its own Store on the
                    // application context.
                    val store = Store(appContext)
                    val base = store.baseUrl
                    val deviceId = store.deviceId
                    if (base.isNullOrBlank() || deviceId.isNullOrBlank()) {
                        ProtectionDiagnostics.record(appContext, "nudge_rescue_skipped", "missing enrollment")
                        // Returns from the lock block, which ends the thread without a send.
                        return@synchronized
                    }

                    val seq = store.nextSeq
                    store.lastHeartbeatAttemptIso = Heartbeat.nowIso()
                    store.lastHeartbeatNetworkState = ProtectionDiagnostics.snapshot(appContext)
                    ProtectionDiagnostics.record(appContext, "nudge_rescue_attempt", store.lastHeartbeatNetworkState)
                    val result = Heartbeat.send(
                        baseUrl = base,
                        deviceId = deviceId,
                        seq = seq,
                        battery = null,
                        focusMode = false,
                        connectTimeoutMs = 8_000,
                        readTimeoutMs = 8_000,
                        wakeSource = wakeSource,
                        diagnosticsSummary = ProtectionDiagnostics.summary(appContext, 10)
                    )
                    if (result.consumedSeq) {
                        val heartbeatTime = Heartbeat.nowIso()
                        // As in the loop, the sequence advances only when the server consumed it.
                        store.nextSeq = seq + 1
                        store.lastHeartbeatIso = heartbeatTime
                        store.lastHeartbeatSuccessIso = heartbeatTime
                        store.lastHeartbeatFailureIso = null
                        store.lastHeartbeatError = null
                        store.heartbeatConsecutiveFailures = 0
                        store.lastHeartbeatStatus = "ok ($wakeSource)"
                        ProtectionDiagnostics.record(appContext, "nudge_rescue_success", "code=${result.code}")
                    } else {
                        val failure = if (result.code == -1) {
                            result.error ?: "network error"
                        } else {
                            "HTTP ${result.code}${result.error?.let { ": $it" }.orEmpty()}"
                        }
                        store.lastHeartbeatFailureIso = Heartbeat.nowIso()
                        // The stored error is capped at 120 characters and the status text at 80.
                        store.lastHeartbeatError = failure.take(120)
                        store.heartbeatConsecutiveFailures += 1
                        store.lastHeartbeatStatus = "retry: ${failure.take(80)}"
                        ProtectionDiagnostics.record(appContext, "nudge_rescue_failure", failure)
                    }
                }
            }, "heartbeat-rescue-nudge").apply { isDaemon = true }.start()
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, HeartbeatService::class.java))
        }
    }
}
