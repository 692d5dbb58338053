package com.callebex.agent

import android.util.Base64
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * One signed heartbeat: the beat is POSTed as JSON to `{baseUrl}/heartbeats`, and the exact body
 * bytes are signed with [DeviceKey.sign] (SHA256withECDSA), the signature sent base64 in
 * `X-Signature`.
 */
internal object Heartbeat {
    fun nowIso(): String = Instant.now().toString()

    fun send(
        baseUrl: String,
        deviceId: String,
        seq: Long,
        battery: Int?,
        focusMode: Boolean = false,
        flags: List<String> = emptyList(),
        proxyPackages: List<String> = emptyList(),
        setupTelemetry: SetupTelemetry? = null,
        reconnectReason: String? = null,
        wakeSource: String? = null,
        diagnosticsSummary: String? = null,
        shuttingDown: Boolean = false,
        connectTimeoutMs: Int = 10_000,
        readTimeoutMs: Int = 10_000,
        openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
    ): HeartbeatResult {
        val body = JSONObject()
            .put("deviceId", deviceId)
            .put("seq", seq)
            .put("sentAt", nowIso())
            .put("battery", battery ?: JSONObject.NULL)
            .put("focusMode", focusMode)
            .put("flags", JSONArray(flags))
            .put("proxyPackages", JSONArray(proxyPackages))
            .put("setupTelemetry", setupTelemetry?.let(::telemetryJson) ?: JSONObject.NULL)
            .put("reconnectReason", reconnectReason ?: JSONObject.NULL)
            .put("wakeSource", wakeSource ?: JSONObject.NULL)
            .put("diagnosticsSummary", diagnosticsSummary ?: JSONObject.NULL)
            .put("shuttingDown", shuttingDown)
            // The filter's state, which partners see under Protection.
            .put("tunnelUp", AnchorVpnService.tunnelUp)
            .put("dnsServer", AnchorVpnService.dnsServer ?: JSONObject.NULL)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val connection = try {
            val signature = Base64.encodeToString(DeviceKey.sign(body), Base64.NO_WRAP)
            openConnection(URL(baseUrl.trimEnd('/') + "/heartbeats")).apply {
                requestMethod = "POST"
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Signature", signature)
                outputStream.use { it.write(body) }
            }
        } catch (error: Exception) {
            return failure(error, "Heartbeat could not be sent.")
        }
        return try {
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            parseResult(code, stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty())
        } catch (error: Exception) {
            failure(error, "Heartbeat response could not be read.")
        }
    }

    /**
     * A 2xx body with `accepted: true` is an accepted beat; an `error` of `stale_seq` (any status)
     * is a resync that still consumes the sequence number.
     */
    fun parseResult(code: Int, body: String): HeartbeatResult {
        val json = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
        val accepted = code in 200..299 && json.optBoolean("accepted", false)
        val stale = json.optString("error") == STALE_SEQ
        return HeartbeatResult(
            code = code,
            accepted = accepted,
            consumedSeq = accepted || stale,
            canary = CanaryParser.parse(body),
            error = if (accepted) null else json.optString("message").ifBlank { json.optString("error").ifBlank { "Heartbeat was not accepted." } },
        )
    }

    /** No HTTP status came back. A socket timeout says "timeout", which the caller classifies by. */
    private fun failure(error: Exception, fallback: String): HeartbeatResult {
        val message = error.message?.takeIf { it.isNotBlank() } ?: fallback
        val text = if (error is SocketTimeoutException) "timeout: $message" else message
        return HeartbeatResult(code = -1, accepted = false, consumedSeq = false, error = text)
    }

    private fun telemetryJson(telemetry: SetupTelemetry): JSONObject = JSONObject()
        .put("alwaysOnVpn", telemetry.alwaysOnVpn ?: JSONObject.NULL)
        .put("batteryOptimizationExempt", telemetry.batteryOptimizationExempt ?: JSONObject.NULL)
        .put("notificationPermission", telemetry.notificationPermission ?: JSONObject.NULL)
        .put("deviceAdminActive", telemetry.deviceAdminActive ?: JSONObject.NULL)

    private const val STALE_SEQ = "stale_seq"
}
