/*
 * Drives MainActivity under Robolectric against a backend that each test instance starts for
 * itself, and checks guided enrollment from start to finish. The fields run in order before the
 * rule launches the activity: the server starts, the account is created, and the store returned by
 * signInDirectly gets a pending push token, so the activity opens already signed in. waitForState
 * polls the activity's enrollment fields, and startedServices drains the shadow application's
 * queue of started services. answeredLate holds the server lock so that replies land only after
 * the block's own state changes. The tests cover a clean enrollment, an account-subject mismatch
 * with a reset, and how failures are classed and retried.
 */
package com.callebex.agent

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import com.callebex.agent.GuidedEnrollmentState.Enrolled
import com.callebex.agent.GuidedEnrollmentState.Failed
import com.callebex.agent.GuidedEnrollmentState.RecoverableFailure
import com.callebex.agent.GuidedRemoteDataState.Ready
import java.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EnrollmentTest {
    private val server = startBackend()
    private val ann = server.createAccount("ann@example.org", "correct horse", "Ann")
    /**
     * The token is set before launch so the registration after enrollment has something to send;
     * the first test expects it under the "tok-1" key of the device's pushTokens.
     */
    private val store = signInDirectly(server, "ann@example.org", "correct horse").apply { pendingFcmToken = "tok-1" }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.close()

    private val activity get() = rule.activity

    /**
     * A null attempts matches any count. On the 10 s timeout, runCatching catches the error and
     * rethrows it as an AssertionError whose text holds the current state, attempt count and
     * message, with the timeout as its cause.
     */
    private fun waitForState(state: GuidedEnrollmentState, attempts: Int? = null) = runCatching {
        rule.waitUntil(10_000) { activity.enrollmentState == state && (attempts == null || activity.enrollmentAttempts == attempts) }
    }.onFailure { throw AssertionError("${activity.enrollmentState} ${activity.enrollmentAttempts} ${activity.enrollmentMessage}", it) }

    /**
     * nextStartedService removes each intent it returns, so the sequence ends at null and a second
     * call sees only newer starts. component!! expects explicit intents, and substringAfterLast
     * keeps the bare class name from either ".HeartbeatService" or a fully qualified name.
     */
    private fun startedServices(): List<String> =
        generateSequence { shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService }
            .map { it.component!!.shortClassName.substringAfterLast('.') }.toList()

    /** Runs [block] while the server answers nothing (its lock is held), then waits until the calls it started are answered. */
    private fun answeredLate(block: () -> Unit) {
        // Coroutines launched in the activity's lifecycleScope are children of this job, so
        // comparing the children before and after the block finds the calls the block started.
        val calls = activity.lifecycleScope.coroutineContext.job
        lateinit var started: List<Job>
        // The lock is held across the whole UI-thread block, so the block and the snapshot both
        // finish before the server can answer any call it started.
        synchronized(server) {
            rule.runOnUiThread {
                val before = calls.children.toSet()
                block()
                // children is a lazy Sequence; toList fixes the new jobs while still under the
                // lock, so coroutines launched later are not waited on.
                started = calls.children.filter { it !in before }.toList()
            }
        }
        // waitForIdle inside the condition lets the main-thread continuations run, which the
        // started jobs need in order to complete.
        rule.waitUntil(10_000) { rule.waitForIdle(); started.all { it.isCompleted } }
    }

    @Test fun signedInPhoneEnrollsWithItsAttestedKeyThenRegistersItsPushToken() {
        waitForState(Enrolled)
        val device = server.devices.getValue(store.deviceId!!)
        assertEquals(ann.subjectId, store.subjectId)
        assertEquals(server.baseUrl, store.baseUrl)
        assertNotNull(store.enrolledAtIso)
        assertEquals(DeviceKey.publicSpkiBase64(), device.publicKeySpki)
        assertEquals("challenge_verified", device.data.getString("attestationStatus"))
        // Push-token registration follows enrollment separately, so it gets its own wait before
        // its id is compared with the server's record.
        rule.waitUntil(10_000) { store.fcmPushTokenId != null }
        assertEquals(store.fcmPushTokenId, device.data.getJSONObject("pushTokens").getString("tok-1"))
        // The pause and idle give any service start time to reach the queue before startedServices
        // drains it.
        Thread.sleep(300)
        rule.waitForIdle()
        // Unpaid: the heartbeat runs, the DNS filter does not.
        assertEquals(setOf("HeartbeatService"), startedServices().toSet())
        assertFalse(activity.billingVerified)

        rule.runOnUiThread { activity.activateDeviceAdmin() }
        // The shadow records the next activity the code started, which must be the system's
        // add-device-admin request.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).nextStartedActivity.action)
    }

    @Test fun anotherAccountIsAMismatchUntilThePhoneIsResetAndReEnrolled() {
        waitForState(Enrolled)
        // Kept to show that the mismatch below leaves the existing device enrollment in place.
        val annDevice = store.deviceId
        val bob = server.createAccount("bob@example.org", "bob password", "Bob")
        // Ann's Today answers that come back after she signed out are hers: none shows in the next session.
        answeredLate { activity.loadScripture(); activity.loadQuestionnaire(); activity.saveCheckinSettings("20:00", "UTC"); activity.signOut() }
        // Every Today field is back to its empty state even though the answers to the block's
        // calls arrived after sign-out.
        assertEquals(
            "NotRequested NotRequested null null null",
            "${activity.scriptureState} ${activity.questionnaireState} ${activity.dailyScripture} ${activity.checkinSettings} ${activity.questionnaireMessage}",
        )
        rule.runOnUiThread { activity.signIn("bob@example.org", "bob password") }
        rule.waitUntil(10_000) { activity.enrollmentMessage == ACCOUNT_SUBJECT_MISMATCH_FIX }
        assertTrue(activity.accountSubjectMismatch())
        assertEquals(annDevice, store.deviceId)
        // Today shows Bob's own cards; a refusal for Ann's subject, asked before his account loaded, comes back late and is dropped.
        rule.waitUntil(10_000) { activity.scriptureState == Ready && activity.questionnaireState == Ready }
        val bobAccount = activity.account
        // The account is cleared while the loads are sent and then restored, so the refusals come
        // back once the second account is current; they must leave both cards Ready with no
        // messages.
        answeredLate { activity.account = null; activity.loadScripture(); activity.loadQuestionnaire(); activity.account = bobAccount }
        assertEquals("Ready Ready null null", "${activity.scriptureState} ${activity.questionnaireState} ${activity.scriptureMessage} ${activity.questionnaireMessage}")

        rule.runOnUiThread { activity.resetLocalEnrollment() }
        waitForState(Enrolled)
        assertEquals(bob.subjectId, store.subjectId)
        assertFalse(activity.accountSubjectMismatch())
        // The reset enrolls a second device under the second account; the first device stays on
        // the server, so it holds two.
        assertEquals(2, server.devices.size)
    }

    @Test fun failuresMapToTheirStateAndOnlyTransientOnesRetryUpToTheLimit() {
        waitForState(Enrolled)
        // An expired session is not recoverable, so the reset's enrollment stops after one attempt
        // and the local device key is deleted.
        server.expireSessions("ann@example.org")
        rule.runOnUiThread { activity.resetLocalEnrollment() }
        waitForState(Failed, attempts = 1)
        assertEquals("Your session expired. Sign in again.", activity.enrollmentMessage)
        assertTrue(activity.sessionExpired())
        assertFalse(DeviceKey.exists())

        // With the server closed, every attempt fails to connect, which counts as recoverable, so
        // automatic retries follow.
        server.close()
        rule.runOnUiThread { activity.enrollThisPhone() }
        // Each round lets the network call fail, drains the UI thread, and then moves the main
        // looper's clock ahead 10 s so that a scheduled retry fires; four rounds cover the first
        // attempt and more retries than the limit allows.
        repeat(4) {
            Thread.sleep(300)
            rule.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        }
        // automaticEnrollmentRetryAllowed is true for attempts 1 and 2 but false for 3, so the
        // count stops at 3.
        waitForState(RecoverableFailure, attempts = 3)
        // A further 30 s of looper time must not start a fourth attempt or change the state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        rule.waitForIdle()
        assertEquals(RecoverableFailure, activity.enrollmentState)
        assertEquals(3, activity.enrollmentAttempts)
        assertFalse(store.isEnrolled())
    }
}
