package com.callebex.agent

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** The account's push and email reminder preferences. */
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
    ): NotificationResult<NotificationPreferences> =
        if (bearerToken.isBlank()) NotificationResult.Err("Sign in before changing notification preferences.")
        else callApi(
            openConnection, baseUrl.trimEnd('/') + "/notifications/preferences", method, bearerToken, body,
            "Notification preferences request failed.", { NotificationResult.Err(it) },
        ) { NotificationResult.Ok(parsePreferences(it)) }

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
