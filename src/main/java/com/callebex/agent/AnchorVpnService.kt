package com.callebex.agent

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * CalleBex on-device DNS filter.
 *
 * An Android [VpnService] that captures DNS traffic to the well-known public
 * resolvers via address-specific routes and forwards it through the encrypted
 * DNS filter.
 *
 * A background probe marks the tunnel up only while the filter is reachable.
 */
class AnchorVpnService : VpnService() {

    private var tun: ParcelFileDescriptor? = null
    private var forwarder: DnsForwarder? = null
    private val running = AtomicBoolean(false)
    private var worker: Thread? = null

    private val doh = DohClient()

    private val fwdCache = DotCache(clock = { System.currentTimeMillis() })

    private var prober: ScheduledExecutorService? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started with startForegroundService must call startForeground promptly, so
        // this runs before the enrollment check or anything that can fail.
        startInForeground()
        if (isEnrolled()) {
            try {
                HeartbeatService.start(this)
            } catch (exc: Exception) {
                // Keep the DNS filter usable even if the background heartbeat could not start.
                Log.w("AnchorVpnService", "could not start heartbeat from VPN", exc)
            }
        }
        // Repeated or sticky restarts reach here again; only the first call while not running
        // starts the worker and the prober.
        if (running.compareAndSet(false, true)) {
            worker = Thread(::run, "anchor-vpn").apply { isDaemon = true; start() }

            // A start after a failed one replaces that start's prober, so its thread is ended first.
            prober?.shutdownNow()
            prober = Executors.newSingleThreadScheduledExecutor {
                Thread(it, "anchor-probe").apply { isDaemon = true }
            }.also { sched ->
                sched.scheduleWithFixedDelay(
                    { if (running.get()) refreshReachability() },
                    PROBE_INTERVAL_MS, PROBE_INTERVAL_MS, TimeUnit.MILLISECONDS
                )
            }
        }

        // The intent is unused, so a sticky restart with a null intent behaves like a normal
        // start.
        return START_STICKY
    }

    private fun run() {
        // Establish the TUN. Failure here MUST fail closed: never run unfiltered.
        val pfd: ParcelFileDescriptor? = try {
            buildTun()
        } catch (exc: Exception) {
            null
        }
        // Leaving the foreground drops the "filter active" notification; clearing running lets a
        // later onStartCommand retry, and the flags stay down, so the filter never reports itself
        // active.
        if (pfd == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            running.set(false)
            // No filtered path could be established: do not pretend we are active.
            return
        }
        tun = pfd
        // A stop while the tunnel was being established found no tunnel to close.
        if (!running.get()) { try { pfd.close() } catch (exc: Exception) { }; return }

        // Resolve reachability before serving queries.
        refreshReachability()

        val input = FileInputStream(pfd.fileDescriptor)
        val output = FileOutputStream(pfd.fileDescriptor)

        // Answers are written back into the tunnel; success and failure update
        // the reachability flags.
        forwarder = DnsForwarder(
            transport = doh,
            cache = fwdCache,
            writer = { pkt -> output.write(pkt); output.flush() },
            onUp = { tunnelUp = true; dnsServer = FILTER_DNS_IP },
            onDown = { tunnelUp = false; dnsServer = null }
        )

        // Larger than the 1500-byte MTU, so one read always holds a whole packet.
        val packet = ByteArray(32767)
        var lastProbe = System.currentTimeMillis()
        while (running.get()) {
            // Read errors during teardown end the loop; otherwise the read is retried.
            val n = try { input.read(packet) } catch (exc: Exception) {
                if (!running.get()) break else continue
            }
            val now = System.currentTimeMillis()
            // With a 10 000 ms interval, a packet read 10 001 ms after the last probe triggers a
            // probe first.
            if (now - lastProbe > PROBE_INTERVAL_MS) {
                refreshReachability(); lastProbe = System.currentTimeMillis()
            }
            if (n <= 0) continue
            handlePacket(packet, n)
        }
    }

    private fun buildTun(): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession("CalleBex DNS filter")
            .setMtu(1500)
            .addAddress(TUN_ADDR, 32)
            .addDnsServer(TUN_DNS)
            // Route the tunnel DNS address into the VPN.
            .addRoute(TUN_DNS, 32)
        try {
            // Keeps this app's own traffic out of the tunnel; if exclusion fails, the tunnel is
            // still built.
            builder.addDisallowedApplication(packageName)
        } catch (exc: PackageManager.NameNotFoundException) {
            Log.w("AnchorVpnService", "could not exclude self from VPN", exc)
        }
        // Capture each well-known resolver by explicit address route.
        for (cidr in CAPTURED_RESOLVERS) builder.addRoute(cidr, 32)
        // establish returns null without VPN consent, which takes the fail-closed path in run.
        return builder.establish()
    }

    private fun handlePacket(packet: ByteArray, n: Int) {
        val proto = DnsPacket.ipProtocol(packet, n)
        // 17 is UDP and 6 is TCP; only UDP to port 53 is forwarded, and every other packet is
        // dropped.
        when (proto) {
            17 -> { // UDP/53
                val udp = DnsPacket.parseUdp(packet, n) ?: return
                if (udp.dstPort != 53) return
                forwarder?.submit(udp.payload, udp.dstIp, udp.srcIp, udp.dstPort, udp.srcPort)
            }
            6 -> { /* TCP — not forwarded. */ }
        }
    }

    private fun refreshReachability() {
        // A probe that throws counts as unreachable.
        val ok = try { doh.probe() } catch (exc: Exception) { false }
        if (ok) { tunnelUp = true; dnsServer = FILTER_DNS_IP }
        else { tunnelUp = false; dnsServer = null }
    }

    private fun isEnrolled(): Boolean = try { Store(applicationContext).isEnrolled() } catch (exc: Exception) { false }

    private fun startInForeground() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(CHANNEL_ID, "CalleBex agent", NotificationManager.IMPORTANCE_LOW)
        ch.setShowBadge(false)
        nm.createNotificationChannel(ch)
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("CalleBex DNS filter active")
            .setContentText("Encrypted DNS via the CalleBex filter")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, notif)
        }
    }

    override fun onRevoke() {
        // A revoke is recorded as tampering before the tunnel is torn down.
        TamperState.add("vpn_revoked")
        teardown()
        super.onRevoke()
    }

    override fun onDestroy() {
        teardown()
        super.onDestroy()
    }

    private fun teardown() {
        // running goes false first so the loop exits when closing the TUN fails the pending read,
        // and prober ticks do nothing.
        running.set(false)
        // Tear down means "no longer filtered": drop the tunnel flag.
        tunnelUp = false; dnsServer = null
        try { prober?.shutdownNow() } catch (exc: Exception) { }
        prober = null
        try { forwarder?.shutdown() } catch (exc: Exception) { }
        forwarder = null
        worker?.interrupt()
        try { tun?.close() } catch (exc: Exception) { }
        tun = null
    }

    companion object {
        const val DOT_HOST = "dns.dnsfilter.example"
        const val DOT_PORT = 853

        const val DOH_URL = "https://dns.dnsfilter.example/dns-query"

        const val FILTER_DNS_IP = "203.0.113.53"

        /**
         * Written from the worker, prober and forwarder threads; volatile so other threads read
         * the latest value.
         */
        @Volatile var dnsServer: String? = null
            private set

        @Volatile var tunnelUp: Boolean = false
            private set

        private const val TUN_ADDR = "10.111.222.1"

        private const val TUN_DNS = "10.111.222.2"

        private val CAPTURED_RESOLVERS = listOf(
            "8.8.8.8", "8.8.4.4", "1.1.1.1", "1.0.0.1", "9.9.9.9", "149.112.112.112",
            "208.67.222.222", "208.67.220.220", "94.140.14.14", "94.140.15.15"
        )

        /**
         * 10 seconds, used by both the prober and the read loop.
         */
        private const val PROBE_INTERVAL_MS = 10_000L

        private const val CHANNEL_ID = "callebex_agent"

        private const val NOTIFICATION_ID = 1002

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, AnchorVpnService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AnchorVpnService::class.java))
        }
    }
}
