/*
 * Each public method checks its input, builds an optional JSON body and passes method, path,
 * fallback text and a parser to the private request helper. The helper refuses a blank bearer
 * token before any connection is made, joins the base URL and path, and hands off to callApi.
 * callApi maps a 2xx answer through the parser into AuthResult.Ok, and any other status or failure
 * into AuthResult.Err carrying the server's message or the fallback.
 */
package com.callebex.agent

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The signed-in account's name, password reset, enrolled devices and deletion.
 */
class AccountApi(
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {
    /** Saves the Vower's name that partners see; answers the saved name. */
    fun changeDisplayName(baseUrl: String, bearerToken: String, displayName: String): AuthResult<String> {
        // A blank name fails here without a request; the name is sent trimmed, so " x " is saved
        // as "x".
        if (displayName.isBlank()) return AuthResult.Err("Enter your name.")
        val body = JSONObject().put("displayName", displayName.trim())
        return request(baseUrl, "PUT", "/accounts/me/display-name", bearerToken, body, "Name change failed.") {
            // The answer is the server's saved name; a missing key reads as "" rather than
            // failing.
            it.optString("displayName")
        }
    }

    /** Asks the server to email a password reset link to [email]. */
    fun requestPasswordReset(baseUrl: String, email: String): AuthResult<Unit> {
        if (email.isBlank()) return AuthResult.Err("Enter your email.")
        val body = JSONObject().put("email", email.trim())
        // A null token sends no Authorization header and passes request's sign-in check, so this
        // works without a session; the empty parser gives Ok(Unit) on any 2xx.
        return request(baseUrl, "POST", "/auth/password-reset", null, body, "Password reset request failed.") { }
    }

    // With no "devices" array the range is 0 until 0, so the list is empty and the !! is never
    // reached.
    fun devices(baseUrl: String, bearerToken: String): AuthResult<List<AccountDevice>> =
        request(baseUrl, "GET", "/accounts/me/devices", bearerToken, null, "Device list request failed.") { json ->
            val array = json.optJSONArray("devices")
            (0 until (array?.length() ?: 0)).map { parseDevice(array!!.getJSONObject(it)) }
        }

    fun renameDevice(baseUrl: String, bearerToken: String, deviceId: String, label: String): AuthResult<AccountDevice> {
        if (label.isBlank()) return AuthResult.Err("Enter a device name.")
        val body = JSONObject().put("label", label.trim())
        // deviceId is trimmed before it goes into the path, as in retireDevice.
        return request(baseUrl, "PUT", "/devices/${deviceId.trim()}/label", bearerToken, body, "Device rename failed.") {
            // A response without a "device" object gives a device whose strings are "" and whose
            // optional fields are null.
            parseDevice(it.optJSONObject("device") ?: JSONObject())
        }
    }

    // The empty JSON object still makes sendJson send a body; missing answer fields read as false,
    // "" and 0.
    fun retireDevice(baseUrl: String, bearerToken: String, deviceId: String): AuthResult<DeviceRetirement> =
        request(baseUrl, "POST", "/devices/${deviceId.trim()}/retire", bearerToken, JSONObject(), "Device retirement failed.") {
            DeviceRetirement(
                ok = it.optBoolean("ok"),
                deviceId = it.optString("deviceId"),
                retiredAt = it.optString("retiredAt"),
                notified = it.optInt("notified"),
            )
        }

    fun scheduleDeletion(baseUrl: String, bearerToken: String, reason: String): AuthResult<AccountDeletionSchedule> {
        // reason is not checked, so a blank reason is sent as "".
        val body = JSONObject().put("reason", reason.trim())
        return request(baseUrl, "POST", "/accounts/me/deletion", bearerToken, body, "Account deletion request failed.") {
            AccountDeletionSchedule(
                ok = it.optBoolean("ok"),
                deletionScheduledAt = it.optString("deletionScheduledAt"),
                recoveryExpiresAt = it.optString("recoveryExpiresAt"),
                notified = it.optInt("notified"),
            )
        }
    }

    /** Recovers the account inside its recovery window by cancelling the scheduled deletion. */
    fun cancelDeletion(baseUrl: String, bearerToken: String): AuthResult<Unit> =
        request(baseUrl, "DELETE", "/accounts/me/deletion", bearerToken, null, "Account recovery failed.") { }

    // The token check only applies when a token is given: null means an unauthenticated call,
    // while "" or "  " fails before connecting. Trailing slashes are trimmed, so "base/" plus
    // "/accounts/me" gives "base/accounts/me".
    private fun <T> request(
        baseUrl: String,
        method: String,
        path: String,
        bearerToken: String?,
        body: JSONObject?,
        fallback: String,
        parse: (JSONObject) -> T,
    ): AuthResult<T> =
        if (bearerToken != null && bearerToken.isBlank()) AuthResult.Err("Sign in before changing your account.")
        else callApi(
            openConnection, baseUrl.trimEnd('/') + path, method, bearerToken, body, fallback, { AuthResult.Err(it) },
        ) { AuthResult.Ok(parse(it)) }

    companion object {
        fun parseDevice(json: JSONObject): AccountDevice {
            // Blank text and the literal "null", which optString gives for a JSON null, become
            // null; the other three fields keep "" when missing.
            fun text(key: String) = json.optString(key).takeUnless { it.isBlank() || it == "null" }
            return AccountDevice(
                deviceId = json.optString("deviceId"),
                label = json.optString("label"),
                enrolledAt = json.optString("enrolledAt"),
                lastHeartbeatAt = text("lastHeartbeatAt"),
                retiredAt = text("retiredAt"),
            )
        }
    }
}
