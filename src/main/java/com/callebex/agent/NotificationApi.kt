package com.callebex.agent

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** The account's push and email reminder preferences, in the style of [EntitlementApi]. */
class NotificationApi(
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {
    fun preferences(baseUrl: String, bearerToken: String): NotificationResult<NotificationPreferences> =
        request(baseUrl, "GET", bearerToken, null)

    fun savePreferences(
        baseUrl: String,
        bearerToken: String,
        preferences: NotificationPreferences,
    ): NotificationResult<NotificationPreferences> {
        val body = JSONObject()
            .put("fcm", preferences.fcm)
            .put("webpush", preferences.webpush)
            .put("email", preferences.email)
        return request(baseUrl, "PUT", bearerToken, body)
    }

    private fun request(
        baseUrl: String,
        method: String,
        bearerToken: String,
        body: JSONObject?,
    ): NotificationResult<NotificationPreferences> = try {
        if (bearerToken.isBlank()) throw IllegalStateException("Sign in before changing notification preferences.")
        val connection = openConnection(URL(baseUrl.trimEnd('/') + "/notifications/preferences")).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Authorization", "Bearer $bearerToken")
            setRequestProperty("Accept", "application/json")
        }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        val json = text.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
        if (connection.responseCode in 200..299) {
            NotificationResult.Ok(parsePreferences(json))
        } else {
            NotificationResult.Err(
                json.optString("message").ifBlank { json.optString("error").ifBlank { "Notification preferences request failed." } }
            )
        }
    } catch (error: Exception) {
        NotificationResult.Err(error.message ?: "Notification preferences request failed.")
    }

    companion object {
        fun parsePreferences(json: JSONObject): NotificationPreferences {
            val preferences = json.optJSONObject("preferences") ?: JSONObject()
            return NotificationPreferences(
                fcm = preferences.optBoolean("fcm"),
                webpush = preferences.optBoolean("webpush"),
                email = preferences.optBoolean("email"),
            )
        }
    }
}
