/*
 * Plain JUnit checks, with no Android runner, of the functions that parse heartbeat replies, class
 * enrollment failures, limit automatic retries and decide the reported always-on VPN state.
 */
package com.callebex.agent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules enrollment and the heartbeat rest on, applied to what the API answers. */
class HeartbeatRulesTest {
    /**
     * The sequence number counts as used for an accepted 200 and for a 409 stale reply, but not
     * for a 401 refusal or for a 200 whose body lacks "accepted".
     */
    @Test fun beatResultsConsumeTheSeqWhenAcceptedOrStaleOnly() {
        val ok = Heartbeat.parseResult(200, """{"accepted":true,"canary":{"name":"n1.canary.example","nonce":"n1","deadlineSeconds":60}}""")
        assertEquals(listOf(true, true, null), listOf(ok.accepted, ok.consumedSeq, ok.error))
        assertEquals(Canary("n1.canary.example", "n1", 60), ok.canary)
        val stale = Heartbeat.parseResult(409, """{"error":"stale_seq","message":"Sequence 1 is not after 4."}""")
        assertEquals(listOf(false, true), listOf(stale.accepted, stale.consumedSeq))
        val refused = Heartbeat.parseResult(401, """{"error":"bad_signature","message":"Bad signature."}""")
        assertEquals(listOf(false, false, "Bad signature."), listOf(refused.accepted, refused.consumedSeq, refused.error))
        assertFalse(Heartbeat.parseResult(200, "{}").consumedSeq)
    }

    /**
     * Server-busy and rate-limit codes, connection failures and an expired challenge are
     * recoverable; a session expiry, a key failure and null are not. Retries are allowed for
     * attempts 1 and 2 only.
     */
    @Test fun enrollmentErrorsAreTransientOnlyForNetworkServerAndChallengeTrouble() {
        listOf("HTTP 503: busy", "HTTP 429", "Failed to connect to /127.0.0.1:9", "nonce: the enrollment challenge is unknown or expired")
            .forEach { assertTrue(it, enrollmentFailureIsRecoverable(it)) }
        listOf("Your session expired. Sign in again.", "key generation failed", null)
            .forEach { assertFalse("$it", enrollmentFailureIsRecoverable(it)) }
        assertEquals(listOf(true, true, false), (1..3).map { automaticEnrollmentRetryAllowed(it) })
        assertFalse(EnrollmentApi.parseEnrollment(org.json.JSONObject("""{"deviceId":"dev-1"}""")).ok)
    }

    /**
     * Once acknowledged, a null state is reported as true; otherwise the given value passes
     * through, null included.
     */
    @Test fun alwaysOnVpnIsReportedOnOnceAcknowledged() {
        assertEquals(true, reportedAlwaysOnVpnState(null, acked = true))
        assertEquals(false, reportedAlwaysOnVpnState(false, acked = false))
        assertNull(reportedAlwaysOnVpnState(null, acked = false))
    }
}
