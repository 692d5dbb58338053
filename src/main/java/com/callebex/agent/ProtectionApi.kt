/*
 * Reads a Vower's alerts and per-device protection status with authenticated GET requests. Both
 * public methods run validate first, which returns an Err for a blank token or subject before any
 * request is made, then request builds the URL and hands callApi the fallback message and a
 * parser. The companion parsers turn the reply into SubjectAlerts or SubjectProtection; their
 * helpers map absent, null or blank text to null, missing arrays to empty lists, and JSON null
 * flags to null rather than false.
 */
package com.callebex.agent

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * A Vower's alerts and per-device protection status, which the Vower and linked partners may read.
 */
class ProtectionApi(
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {
    // validate returns an Err, or null when the inputs are usable; in the Err case it is returned
    // at once.
    fun alerts(baseUrl: String, bearerToken: String, subjectId: String): RelationshipResult<SubjectAlerts> {
        validate(bearerToken, subjectId)?.let { return it }
        return request(baseUrl, "/subjects/${subjectId.trim()}/alerts", bearerToken, "Alerts request failed.", ::parseAlerts)
    }

    fun protection(baseUrl: String, bearerToken: String, subjectId: String): RelationshipResult<SubjectProtection> {
        validate(bearerToken, subjectId)?.let { return it }
        return request(baseUrl, "/subjects/${subjectId.trim()}/protection", bearerToken, "Protection status request failed.", ::parseProtection)
    }

    // The token is checked first, so with both blank the sign-in message is the one returned.
    private fun validate(bearerToken: String, subjectId: String): RelationshipResult.Err? = when {
        bearerToken.isBlank() -> RelationshipResult.Err("Sign in before loading protection status.")
        subjectId.isBlank() -> RelationshipResult.Err("Select a linked Vower before loading protection status.")
        else -> null
    }

    // Every request here is a GET with no body; only the path, fallback message and parser differ.
    private fun <T> request(
        baseUrl: String,
        path: String,
        bearerToken: String,
        fallback: String,
        parse: (JSONObject) -> T,
    ): RelationshipResult<T> = callApi(
        openConnection, baseUrl.trimEnd('/') + path, "GET", bearerToken, null, fallback, { RelationshipResult.Err(it) },
    ) { RelationshipResult.Ok(parse(it)) }

    companion object {
        /**
         * isNull is true both for a missing key and for JSON null, so either, like a blank string,
         * yields null.
         */
        private fun JSONObject.text(key: String): String? = optString(key).takeUnless { isNull(key) || it.isBlank() }

        /**
         * A missing array gives an empty list; each element is read as a string in order.
         */
        private fun strings(array: JSONArray?): List<String> = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }

        /**
         * Same as strings, but each element is read as a JSON object.
         */
        private fun objects(array: JSONArray?): List<JSONObject> = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }

        /** null stays null (unknown), as [ProtectionDevice] says. */
        private fun JSONObject.flag(key: String): Boolean? = if (isNull(key)) null else optBoolean(key)

        /**
         * Alerts come from the alerts array through parseAlert; a missing array gives no alerts.
         */
        fun parseAlerts(json: JSONObject): SubjectAlerts = SubjectAlerts(
            subjectId = json.optString("subjectId"),
            displayName = json.optString("displayName"),
            generatedAt = json.optString("generatedAt"),
            alerts = objects(json.optJSONArray("alerts")).map(::parseAlert),
        )

        /**
         * Optional text fields use text, so they are null when absent or blank, while id, kind and
         * severity fall back to empty strings.
         */
        fun parseAlert(json: JSONObject): SubjectAlert = SubjectAlert(
            id = json.optString("id"),
            deviceId = json.text("deviceId"),
            deviceLabel = json.text("deviceLabel"),
            kind = json.optString("kind"),
            severity = json.optString("severity"),
            cause = json.text("cause"),
            paged = json.optBoolean("paged"),
            raisedAt = json.optString("raisedAt"),
            resolvedAt = json.text("resolvedAt"),
            offlineStartedAt = json.text("offlineStartedAt"),
            tamperFlags = strings(json.optJSONArray("tamperFlags")),
            proxyPackages = strings(json.optJSONArray("proxyPackages")),
            timezone = json.text("timezone") ?: "UTC",
        )

        fun parseProtection(json: JSONObject): SubjectProtection = SubjectProtection(
            subjectId = json.optString("subjectId"),
            displayName = json.optString("displayName"),
            generatedAt = json.optString("generatedAt"),
            devices = objects(json.optJSONArray("devices")).map(::parseDevice),
        )

        /**
         * A missing setupStates object is replaced by an empty one, so setupStates becomes an
         * empty map.
         */
        fun parseDevice(json: JSONObject): ProtectionDevice {
            val setup = json.optJSONObject("setupStates") ?: JSONObject()
            // Unlike the flags, status, tier and attestation fields fall back to empty strings
            // rather than null.
            return ProtectionDevice(
                deviceId = json.optString("deviceId"),
                label = json.optString("label"),
                platform = json.optString("platform"),
                tier = json.optString("tier"),
                status = json.optString("status"),
                lastHeartbeatAt = json.text("lastHeartbeatAt"),
                heartbeatReceivedAt = json.text("heartbeatReceivedAt"),
                lastDnsServer = json.text("lastDnsServer"),
                expectedDnsServer = json.text("expectedDnsServer"),
                dnsMatchesFilter = json.flag("dnsMatchesFilter"),
                lastTunnelUp = json.flag("lastTunnelUp"),
                lastBattery = if (json.isNull("lastBattery")) null else json.optInt("lastBattery"),
                attestationStatus = json.optString("attestationStatus"),
                canaryVerdict = json.optString("canaryVerdict"),
                latestTamperFlags = strings(json.optJSONArray("latestTamperFlags")),
                latestProxyPackages = strings(json.optJSONArray("latestProxyPackages")),
                appVersion = json.text("appVersion"),
                os = json.text("os"),
                setupStates = setup.keys().asSequence().associateWith { setup.optString(it) },
                warnings = objects(json.optJSONArray("warnings")).map { warning ->
                    ProtectionWarning(
                        id = warning.optString("id"),
                        kind = warning.optString("kind"),
                        severity = warning.optString("severity"),
                        cause = warning.text("cause"),
                        raisedAt = warning.optString("raisedAt"),
                        tamperFlags = strings(warning.optJSONArray("tamperFlags")),
                        proxyPackages = strings(warning.optJSONArray("proxyPackages")),
                    )
                },
            )
        }
    }
}
