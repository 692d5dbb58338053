package com.callebex.agent

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Enrolls this phone for the signed-in account: asks the API for
 * a challenge (`POST /enrollments/challenge`), lets [enroll]'s `createKey` make the device key bound
 * to it (returning the SPKI public key and, when there is one, the certificate chain), then sends
 * the key (`POST /enrollments`).
 */
class EnrollmentApi(
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {
    fun enroll(
        baseUrl: String,
        bearerToken: String,
        label: String,
        os: String?,
        createKey: (challenge: ByteArray) -> Pair<String, List<String>?>,
    ): EnrollResult {
        if (bearerToken.isBlank()) return EnrollResult(ok = false, error = "Sign in before enrolling this phone.")
        val challenge = try {
            request(baseUrl, "/enrollments/challenge", bearerToken, JSONObject())
        } catch (error: Exception) {
            return EnrollResult(ok = false, error = error.message ?: "Enrollment challenge request failed.")
        }.optString("challenge")
        if (challenge.isBlank()) return EnrollResult(ok = false, error = "nonce: the server sent no enrollment challenge.")
        return try {
            val (publicKey, chain) = createKey(Base64.decode(challenge, Base64.NO_WRAP))
            val body = JSONObject()
                .put("challenge", challenge)
                .put("publicKey", publicKey)
                .put("platform", "android")
                .put("label", label)
                .put("os", os ?: JSONObject.NULL)
            chain?.let { body.put("certChain", JSONArray(it)) }
            parseEnrollment(request(baseUrl, "/enrollments", bearerToken, body))
        } catch (error: Exception) {
            EnrollResult(ok = false, error = error.message ?: "Enrollment failed.")
        }
    }

    /**
     * POSTs [body]; a non-2xx answer throws with the server's message (then error), led by the
     * status for 5xx and 429, which [enrollmentFailureIsRecoverable] treats as transient.
     */
    private fun request(baseUrl: String, path: String, bearerToken: String, body: JSONObject): JSONObject {
        val (code, json) = sendJson(openConnection, baseUrl.trimEnd('/') + path, "POST", bearerToken, body)
        if (code !in 200..299) {
            val message = json.optString("message").ifBlank { json.optString("error") }
            val status = if (code >= 500 || code == 429) "HTTP $code" else ""
            throw IllegalStateException(listOf(status, message).filter { it.isNotBlank() }.joinToString(": ").ifBlank { "HTTP $code" })
        }
        return json
    }

    companion object {
        fun parseEnrollment(json: JSONObject): EnrollResult {
            val deviceId = json.optString("deviceId").takeUnless { it.isBlank() || it == "null" }
            val subjectId = json.optString("subjectId").takeUnless { it.isBlank() || it == "null" }
            return if (hasCompleteEnrollment(deviceId, subjectId)) {
                EnrollResult(ok = true, deviceId = deviceId, subjectId = subjectId)
            } else {
                EnrollResult(ok = false, error = "The server did not return this phone's device and subject ids.")
            }
        }
    }
}
