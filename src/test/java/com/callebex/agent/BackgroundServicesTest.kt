/*
 * Exercises the phone's background pieces against a stub backend. These are the heartbeat service
 * run under Robolectric, the boot, package-replaced and shutdown receivers, the push messaging
 * service and the device-admin disable callback. Each test enrolls the phone through enrolled at
 * some point, so the server knows its device id, and assertions then read both the local Store and
 * the server's recorded device data. waitFor polls for results produced on background threads.
 * After each test the heartbeat service is destroyed, the revoked flag that onDisabled raises is
 * cleared, and the server is closed.
 */
package com.callebex.agent

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Heartbeat service, boot/update/shutdown receivers, push and device admin on an enrolled phone. */
@RunWith(RobolectricTestRunner::class)
class BackgroundServicesTest {
    private val server = startBackend()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var heartbeat: ServiceController<HeartbeatService>? = null

    @After fun stop() {
        heartbeat?.destroy()
        TamperState.remove(AnchorDeviceAdminReceiver.REVOKED_FLAG)
        server.close()
    }

    /** Enrolls this phone for a new account the way Enrollment.kt does, without the screen. */
    private fun enrolled(): Store {
        server.createAccount("ann@example.org", "correct horse", "Ann")
        val store = signInDirectly(server, "ann@example.org", "correct horse")
        // The key callback creates the device key and returns its public key as base64 SPKI,
        // paired with null. The enroll result supplies the device and subject ids that later calls
        // depend on.
        val result = EnrollmentApi().enroll(server.baseUrl, store.accountBearerToken!!, "Pixel", null) {
            DeviceKey.getOrCreate(it)
            DeviceKey.publicSpkiBase64() to null
        }
        store.deviceId = result.deviceId
        store.subjectId = result.subjectId
        return store
    }

    /**
     * Checks every 50 ms and fails with IllegalStateException once ms have passed. For example,
     * the default of 10 000 ms allows about 200 checks.
     */
    private fun waitFor(ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    /**
     * getValue throws if the server has no device under the stored id, so this also confirms that
     * enrollment registered the device.
     */
    private fun lastBeat(store: Store) = server.devices.getValue(store.deviceId!!).data.getJSONObject("lastHeartbeat")

    /**
     * Drains Robolectric's queue of started services, so a second call sees only the starts made
     * since the first. Each name is the class name after its last dot.
     */
    private fun startedServices(): List<String> =
        generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.shortClassName.substringAfterLast('.') }.toList()

    @Test fun beatIsAcceptedWithItsSeqAndTamperFlagThenAFailureBacksOff() {
        val store = enrolled()
        // Device admin is disabled first, so the first beat is expected to carry the revoked flag
        // and make the server raise a tamper alert.
        AnchorDeviceAdminReceiver().onDisabled(app, Intent())
        heartbeat = Robolectric.buildService(HeartbeatService::class.java).create().startCommand(0, 1)
        waitFor { store.lastHeartbeatStatus != null }
        assertEquals("ok", store.lastHeartbeatStatus)
        assertEquals(1L, server.devices.getValue(store.deviceId!!).lastSeq)
        assertEquals(AnchorDeviceAdminReceiver.REVOKED_FLAG, lastBeat(store).getJSONArray("flags").getString(0))
        val alert = server.devices.getValue(store.deviceId!!).data.getJSONArray("alerts").getJSONObject(0)
        assertEquals("tamper", alert.getString("kind"))

        // With the server gone the next beat fails. The expected nextSeq of 2 shows that the
        // failed beat did not consume a sequence number, and one failure is counted with a retry
        // status.
        server.close()
        waitFor(12_000) { store.lastHeartbeatStatus != "ok" }
        assertEquals(2L, store.nextSeq)
        assertEquals(1, store.heartbeatConsecutiveFailures)
        assertTrue(store.lastHeartbeatStatus!!, store.lastHeartbeatStatus!!.startsWith("retry: "))
    }

    @Test fun bootAndUpdateRestartServicesOnlyForAnEnrolledPhoneAndShutdownSendsItsBeacon() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        PackageReplacedReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        // Before enrollment neither receiver may start anything.
        assertEquals(emptyList<String>(), startedServices())

        val store = enrolled()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        PackageReplacedReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        // Each receiver starts the heartbeat service and then the VPN service, which gives four
        // starts in that order.
        assertEquals(List(2) { listOf("HeartbeatService", "AnchorVpnService") }.flatten(), startedServices())

        // The checks follow without any waiting, so the shutdown beacon must have been sent by the
        // time onReceive returns. It used seq 1, which leaves nextSeq at 2, and the server records
        // shuttingDown.
        ShutdownReceiver().onReceive(app, Intent(Intent.ACTION_SHUTDOWN))
        assertEquals(2L, store.nextSeq)
        assertTrue(lastBeat(store).getBoolean("shuttingDown"))
    }

    @Test fun pushPostsItsNotificationRegistersItsTokenAndANudgeSendsARescueBeat() {
        val store = enrolled()
        // This runtime permission is granted so that the messaging service may post its
        // notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val fcm = Robolectric.buildService(CalleBexFirebaseMessagingService::class.java).create().get()
        fcm.onMessageReceived(RemoteMessage.Builder("app").addData("type", "message").addData("threadId", "t 1").build())
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .allNotifications.single()
        assertEquals("CalleBex partner message", notification.extras.getString(Notification.EXTRA_TITLE))
        // The deep link carries the message type and thread id as query parameters, with the space
        // in the thread id form-encoded as a plus.
        assertEquals("callebex://notify?target=messages&type=message&threadId=t+1",
            shadowOf(notification.contentIntent).savedIntent.dataString)

        fcm.onNewToken("tok-2")
        // The server maps each registered token to a token id, and that id must equal the one kept
        // in the Store.
        assertEquals(store.fcmPushTokenId, server.devices.getValue(store.deviceId!!).data.getJSONObject("pushTokens").getString("tok-2"))

        fcm.onMessageReceived(RemoteMessage.Builder("app").addData("type", "heartbeat_nudge").build())
        // A nudge push is expected to start the heartbeat service with the nudge action. The beat
        // that follows records fcm_nudge as its wake source, and the local status names it too.
        assertEquals("com.callebex.agent.HEARTBEAT_NUDGE", shadowOf(app).nextStartedService.action)
        waitFor { store.lastHeartbeatStatus != null }
        assertEquals("fcm_nudge", lastBeat(store).getString("wakeSource"))
        assertEquals("ok (fcm_nudge)", store.lastHeartbeatStatus)
    }
}
