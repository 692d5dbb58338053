/*
 * Lists, creates and cancels a Vower's planned offline windows over HTTP. Each public method
 * checks its input, then goes through request, which refuses a blank token and otherwise passes
 * the full URL, method and JSON body to callApi. Successful bodies become PlannedOfflineWindow
 * values through parseWindow, and every outcome is a RelationshipResult, the same type the partner
 * API uses.
 */
package com.callebex.agent

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * A Vower's planned offline windows (travel, flights, dead zones), which linked partners may also
 * list.
 */
class PlannedOfflineApi(
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {
    // The subject check runs before request's token check, so a blank subject gets its own message
    // even without a token.
    fun list(baseUrl: String, bearerToken: String, subjectId: String): RelationshipResult<List<PlannedOfflineWindow>> {
        if (subjectId.isBlank()) return RelationshipResult.Err("Sign in before loading planned offline windows.")
        // A missing windows array yields an empty list; otherwise each element is parsed in order.
        return request(baseUrl, "GET", "/offline-windows/subjects/${subjectId.trim()}", bearerToken, null) { json ->
            val array = json.optJSONArray("windows")
            (0 until (array?.length() ?: 0)).map { parseWindow(array!!.getJSONObject(it)) }
        }
    }

    fun create(
        baseUrl: String,
        bearerToken: String,
        subjectId: String,
        startAt: String,
        endAt: String,
        timezone: String,
        note: String,
    ): RelationshipResult<PlannedOfflineWindow> {
        if (subjectId.isBlank()) return RelationshipResult.Err("Sign in before planning an offline window.")
        // Only the note is trimmed; start, end and timezone are sent as given.
        val body = JSONObject().put("startAt", startAt).put("endAt", endAt).put("timezone", timezone).put("note", note.trim())
        return request(baseUrl, "POST", "/offline-windows/subjects/${subjectId.trim()}", bearerToken, body) {
            // A reply without a window object parses an empty one, giving a window whose fields
            // are all blank.
            parseWindow(it.optJSONObject("window") ?: JSONObject())
        }
    }

    // Cancel needs no subject, only a window id and the token check in request.
    fun cancel(baseUrl: String, bearerToken: String, windowId: String): RelationshipResult<PlannedOfflineWindow> =
        request(baseUrl, "POST", "/offline-windows/${windowId.trim()}/cancel", bearerToken, JSONObject()) {
            parseWindow(it.optJSONObject("window") ?: JSONObject())
        }

    // The trailing slash is removed from the base URL before the path is added, so a base ending
    // in a slash does not produce a double slash.
    private fun <T> request(
        baseUrl: String,
        method: String,
        path: String,
        bearerToken: String,
        body: JSONObject?,
        parse: (JSONObject) -> T,
    ): RelationshipResult<T> =
        if (bearerToken.isBlank()) RelationshipResult.Err("Sign in before changing planned offline windows.")
        else callApi(
            openConnection, baseUrl.trimEnd('/') + path, method, bearerToken, body,
            "Planned offline request failed.", { RelationshipResult.Err(it) },
        ) { RelationshipResult.Ok(parse(it)) }

    companion object {
        /**
         * Absent keys become empty strings; canceledAt stays null unless the value is non-blank
         * and not the text null, so null means the window is still active.
         */
        fun parseWindow(json: JSONObject): PlannedOfflineWindow = PlannedOfflineWindow(
            id = json.optString("id"),
            subjectId = json.optString("subjectId"),
            startAt = json.optString("startAt"),
            endAt = json.optString("endAt"),
            timezone = json.optString("timezone"),
            note = json.optString("note"),
            canceledAt = json.optString("canceledAt").takeUnless { it.isBlank() || it == "null" },
        )
    }
}
