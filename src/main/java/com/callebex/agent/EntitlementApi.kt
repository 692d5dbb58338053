/*
 * Fetches a subject's entitlement status over HTTP and wraps the outcome in EntitlementResult.
 * status validates inputs and builds the endpoint, then request sends an authorized GET, reads the
 * body via readResponse, and either parses it with parseStatus or extracts an error message. Any
 * thrown exception also becomes Err. Top-level helpers derive the billing URL, the button text and
 * the post-refresh action.
 */
package com.callebex.agent

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class EntitlementApi(
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {
    fun status(
        baseUrl: String,
        bearerToken: String,
        subjectId: String,
    ): EntitlementResult<EntitlementStatus> {
        // A blank token or subject returns Err without any network call, and the token is checked
        // first.
        if (bearerToken.isBlank()) {
            return EntitlementResult.Err("Sign in before checking trial status.")
        }
        if (subjectId.isBlank()) {
            return EntitlementResult.Err("Enroll this device before checking trial status.")
        }
        // Trailing slashes are stripped from the base and spaces from the subject, so base "x/"
        // with subject " abc " yields "x/entitlements/subjects/abc/status".
        val endpoint = baseUrl.trimEnd('/') + "/entitlements/subjects/${subjectId.trim()}/status"
        return request(endpoint, bearerToken) { json -> parseStatus(json) }
    }

    private fun <T> request(
        endpoint: String,
        bearerToken: String,
        parse: (JSONObject) -> T,
    ): EntitlementResult<T> = try {
        val connection = openConnection(URL(endpoint)).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Authorization", "Bearer $bearerToken")
            setRequestProperty("Accept", "application/json")
        }
        // The body is read before the status branch so that error replies can supply a message. A
        // blank body becomes an empty object, and a non-JSON body throws into the catch below.
        val body = readResponse(connection)
        val json = body.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
        if (connection.responseCode in 200..299) {
            EntitlementResult.Ok(parse(json))
        } else {
            // Error text prefers the "message" field, then "error", then a fixed fallback.
            EntitlementResult.Err(json.optString("message").ifBlank { json.optString("error").ifBlank { "Trial status request failed." } })
        }
    } catch (error: Exception) {
        EntitlementResult.Err(error.message ?: "Trial status request failed.")
    }

    private fun readResponse(connection: HttpURLConnection): String {
        // Non-2xx replies read errorStream, or inputStream when errorStream is null, and a null
        // stream yields an empty string.
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream ?: connection.inputStream
        }
        return stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
    }

    companion object {
        // Blank values and the literal "null" are treated as absent.
        fun parseStatus(json: JSONObject): EntitlementStatus = EntitlementStatus(
            subjectId = json.optString("subjectId"),
            entitled = json.optBoolean("entitled"),
            status = json.optString("status").takeUnless { it.isBlank() || it == "null" },
            trialStartedAt = json.optString("trialStartedAt").takeUnless { it.isBlank() || it == "null" },
            trialEndsAt = json.optString("trialEndsAt").takeUnless { it.isBlank() || it == "null" },
            currentPeriodStartedAt = json.optString("currentPeriodStartedAt").takeUnless { it.isBlank() || it == "null" },
            currentPeriodEndsAt = json.optString("currentPeriodEndsAt").takeUnless { it.isBlank() || it == "null" },
            checkedAt = json.optString("checkedAt").takeUnless { it.isBlank() || it == "null" },
        )
    }
}

/**
 * Whitespace is trimmed before trailing slashes, so " x/ " becomes "x/billing/start".
 */
fun calleBexBillingStartUrl(webBaseUrl: String): String =
    "${webBaseUrl.trim().trimEnd('/')}/billing/start"

fun billingStatusButtonText(
    entitlementBusy: Boolean,
    directWebBillingHandoff: Boolean,
    setupActionLabel: String?,
    refreshLabel: String,
): String = when {
    // Busy wins, and the setup label is used only when handoff is on and the label is non-null.
    entitlementBusy -> "Checking trial status"
    directWebBillingHandoff && setupActionLabel != null -> setupActionLabel
    else -> refreshLabel
}

fun shouldOpenBillingSetupAfterRefresh(
    status: EntitlementStatus,
    directWebBillingHandoff: Boolean,
): Boolean = directWebBillingHandoff && status.needsWebBillingSetup()
