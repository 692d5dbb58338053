package com.callebex.agent

import android.net.VpnService
import android.os.Build
import android.util.Base64
import androidx.lifecycle.lifecycleScope
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Wait before automatic retry n is n times this. */
private const val ENROLLMENT_RETRY_DELAY_MS = 3_000L

/**
 * Brings enrollment up to date with the session (MainActivity runs it when the session, the
 * disclosure or the account changes): an enrolled phone keeps its heartbeat running and rechecks
 * billing; otherwise the phone enrolls automatically when [shouldAutoEnrollAfterSignIn] allows,
 * which is while no attempt runs, the last one did not fail for good, and
 * [automaticEnrollmentRetryAllowed] has attempts left.
 */
internal fun MainActivity.syncEnrollment() {
    if (store.isEnrolled()) {
        enrollmentState = GuidedEnrollmentState.Enrolled
        HeartbeatService.start(this)
        if (accountSubjectMismatch()) {
            enrollmentMessage = ACCOUNT_SUBJECT_MISMATCH_FIX
        } else {
            enrollmentMessage = null
            refreshBillingAndFilter()
            // A token that could not be registered earlier (offline, or rotated while signed out) goes now.
            background({ FcmTokenRegistrar.registerPendingToken(this) }) {}
        }
        return
    }
    if (enrollmentState == GuidedEnrollmentState.Enrolled) enrollmentState = GuidedEnrollmentState.NotStarted
    val enabled = (enrollmentState == GuidedEnrollmentState.NotStarted || enrollmentState == GuidedEnrollmentState.RecoverableFailure) &&
        automaticEnrollmentRetryAllowed(enrollmentAttempts)
    if (shouldAutoEnrollAfterSignIn(isAuthenticated(), monitoringDisclosureAccepted, false, enabled)) runEnrollment(manual = false)
}

/** Retry or recheck from the setup card: rechecks an enrolled phone, else enrolls it now. */
internal fun MainActivity.enrollThisPhone() {
    if (store.isEnrolled()) return syncEnrollment()
    if (enrollmentState == GuidedEnrollmentState.Pending || !isAuthenticated() || !monitoringDisclosureAccepted) return
    enrollmentAttempts = 0
    runEnrollment(manual = true)
}

/** Forgets this phone's enrollment and device key, stops its services, and enrolls it again. */
internal fun MainActivity.resetLocalEnrollment() {
    HeartbeatService.stop(this)
    AnchorVpnService.stop(this)
    store.clearEnrollment()
    DeviceKey.clear()
    enrollmentState = GuidedEnrollmentState.NotStarted
    enrollmentMessage = null
    billingVerified = false
    enrollmentAttempts = 0
    forgetAccountabilityNotices()
    syncEnrollment()
}

/** True when the signed-in account's Vower is not the one this phone is enrolled for. */
internal fun MainActivity.accountSubjectMismatch(): Boolean {
    val enrolled = store.subjectId?.takeIf { store.isEnrolled() } ?: return false
    val signedIn = account?.account?.subjectId ?: return false
    return signedIn != enrolled
}

/** Opens the system screen that activates CalleBex as a device admin. */
internal fun MainActivity.activateDeviceAdmin() {
    startActivity(AnchorDeviceAdminReceiver.activationIntent(this))
}

/** Starts the DNS filter, first asking Android for the user's VPN consent when it is not given yet. */
internal fun MainActivity.startDnsFilter() {
    VpnService.prepare(this)?.let { vpnConsent.launch(it) } ?: AnchorVpnService.start(this)
}

/** Checks the subscription and starts the DNS filter where [canEnableDnsFilter] allows; [done] gets the answer. */
internal fun MainActivity.refreshBillingAndFilter(done: (EntitlementResult<EntitlementStatus>) -> Unit = {}) {
    val token = sessionToken ?: return
    val subjectId = store.subjectId ?: return
    background({ EntitlementApi().status(apiBaseUrl, token, subjectId) }) { result ->
        if (result is EntitlementResult.Ok) billingVerified = result.value.entitled
        if (canEnableDnsFilter(store.isEnrolled(), billingVerified)) startDnsFilter()
        done(result)
    }
}

/**
 * One enrollment attempt: challenge, device key bound to it, public key (and attestation chain
 * where [includeCertChain] allows) to the API; then the ids are stored and the services started.
 * A failure is RecoverableFailure or Failed by [enrollmentFailureIsRecoverable]; recoverable ones
 * are retried automatically with a growing wait.
 */
private fun MainActivity.runEnrollment(manual: Boolean) {
    val token = sessionToken ?: return
    val base = apiBaseUrl
    enrollmentState = GuidedEnrollmentState.Pending
    enrollmentMessage = null
    enrollmentAttempts += 1
    background({
        EnrollmentApi().enroll(base, token, Build.MODEL ?: "Android phone", "Android ${Build.VERSION.RELEASE}") { challenge ->
            DeviceKey.getOrCreate(challenge)
            val chain = DeviceKey.certificateChain()
            DeviceKey.publicSpkiBase64() to
                chain.takeIf { includeCertChain(it) }?.let { encodeCertChain(it) { der -> Base64.encodeToString(der, Base64.NO_WRAP) } }
        }
    }) { result ->
        if (result.ok) {
            store.deviceId = result.deviceId
            store.subjectId = result.subjectId
            store.baseUrl = base
            store.enrolledAtIso = Instant.now().toString()
            enrollmentState = GuidedEnrollmentState.Enrolled
            HeartbeatService.start(this)
            refreshBillingAndFilter()
            background({ FcmTokenRegistrar.registerPendingToken(this) }) {}
            if (manual && shouldRouteToTodayAfterEnroll(selectedDestination)) openDestination(VowerDestination.Today)
        } else if (token == sessionToken) {
            // A failure under a session signed out since is that session's: the next sign-in enrolls afresh.
            val recoverable = enrollmentFailureIsRecoverable(result.error)
            enrollmentState = if (recoverable) GuidedEnrollmentState.RecoverableFailure else GuidedEnrollmentState.Failed
            enrollmentMessage = calleBexUserFacingApiMessage(result.error ?: "Enrollment failed.")
            noteSessionExpired(result.error)
            if (recoverable && automaticEnrollmentRetryAllowed(enrollmentAttempts)) {
                val wait = ENROLLMENT_RETRY_DELAY_MS * enrollmentAttempts
                lifecycleScope.launch { delay(wait); syncEnrollment() }
            }
        }
    }
}
