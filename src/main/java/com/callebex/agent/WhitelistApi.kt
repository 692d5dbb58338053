/*
 * Wraps the backend's whitelist endpoints in four public calls. Each call checks its inputs
 * locally, builds a path under the subject's id and passes the method, bearer token and optional
 * JSON body through one private request helper to callApi. A blank token or subject id becomes an
 * Err before any connection is opened. The request or requests field of each response is turned
 * into WhitelistEntry values by the public parsers in the companion object. The connection factory
 * is a constructor parameter, so a caller can supply its own HttpURLConnection.
 */
package com.callebex.agent

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Message used when whitelist requests are loaded without a selected linked Vower.
 */
private const val SELECT_LINKED_VOWER_FOR_WHITELIST = "Select a linked Vower before loading whitelist requests."

private const val SIGN_IN_FOR_WHITELIST = "Sign in before managing whitelist requests."

/**
 * Site (whitelist) requests: the Vower asks for a site and removes it; linked partners list a
 * Vower's requests and approve or deny them.
 */
class WhitelistApi(
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {
    /** Requests of the Vower [subjectId] (the signed-in Vower's own, or a selected linked Vower's), removed ones included. */
    fun requests(baseUrl: String, bearerToken: String, subjectId: String): WhitelistResult<List<WhitelistEntry>> {
        validate(bearerToken, subjectId)?.let { return it }
        // If the response has no requests array, the result is an empty list rather than a
        // failure.
        return request(baseUrl, "GET", "/whitelist/subjects/${subjectId.trim()}/requests", bearerToken, null) { json ->
            parseEntries(json.optJSONArray("requests") ?: JSONArray())
        }
    }

    fun create(baseUrl: String, bearerToken: String, subjectId: String, domain: String): WhitelistResult<WhitelistEntry> {
        validate(bearerToken, subjectId)?.let { return it }
        // The domain is checked only after the token and subject, so a blank token with a blank
        // domain reports the sign-in message. The server receives the trimmed domain.
        if (domain.isBlank()) return WhitelistResult.Err("Enter the site's domain first.")
        val body = JSONObject().put("domain", domain.trim())
        return request(baseUrl, "POST", "/whitelist/subjects/${subjectId.trim()}/requests", bearerToken, body) { json ->
            parseEntry(json.getJSONObject("request"))
        }
    }

    fun remove(baseUrl: String, bearerToken: String, subjectId: String, requestId: String): WhitelistResult<WhitelistEntry> {
        validate(bearerToken, subjectId)?.let { return it }
        // Both ids are trimmed into the path, and unlike create this call sends no body.
        return request(baseUrl, "DELETE", "/whitelist/subjects/${subjectId.trim()}/requests/${requestId.trim()}", bearerToken, null) { json ->
            parseEntry(json.getJSONObject("request"))
        }
    }

    /** A linked partner's decision on one request of the Vower [subjectId]: approved when [approve], else denied. */
    fun decide(
        baseUrl: String,
        bearerToken: String,
        subjectId: String,
        requestId: String,
        approve: Boolean,
        note: String? = null,
    ): WhitelistResult<WhitelistEntry> {
        validate(bearerToken, subjectId)?.let { return it }
        val body = JSONObject().put("state", if (approve) "approved" else "denied")
        // A note is sent only when it has non-whitespace text, and then it is trimmed. A null or
        // blank note leaves the field out of the body.
        note?.takeIf { it.isNotBlank() }?.let { body.put("note", it.trim()) }
        return request(baseUrl, "POST", "/whitelist/subjects/${subjectId.trim()}/requests/${requestId.trim()}/decision", bearerToken, body) { json ->
            parseEntry(json.getJSONObject("request"))
        }
    }

    // The token is tested first, so when both are blank the caller sees the sign-in message. A
    // null result means both checks passed.
    private fun validate(bearerToken: String, subjectId: String): WhitelistResult.Err? = when {
        bearerToken.isBlank() -> WhitelistResult.Err(SIGN_IN_FOR_WHITELIST)
        subjectId.isBlank() -> WhitelistResult.Err(SELECT_LINKED_VOWER_FOR_WHITELIST)
        else -> null
    }

    // Trailing slashes are stripped from baseUrl before the path, which always starts with a
    // slash, is appended. A base of api/ or api therefore both give api/whitelist/.... callApi
    // receives the fallback message and the Err wrapper, and parse runs on the response object
    // with its value wrapped in Ok.
    private fun <T> request(
        baseUrl: String,
        method: String,
        path: String,
        bearerToken: String,
        body: JSONObject?,
        parse: (JSONObject) -> T,
    ): WhitelistResult<T> = callApi(
        openConnection, baseUrl.trimEnd('/') + path, method, bearerToken, body,
        "Whitelist request failed.", { WhitelistResult.Err(it) },
    ) { WhitelistResult.Ok(parse(it)) }

    companion object {
        /**
         * For a missing key optString yields an empty string, and for a JSON null it yields the
         * text null. Both of these, like a blank value, become Kotlin null here.
         */
        private fun JSONObject.text(key: String): String? = optString(key).takeUnless { it.isBlank() || it == "null" }

        /**
         * Every element must be an object, since getJSONObject throws JSONException otherwise and
         * the whole list fails.
         */
        fun parseEntries(json: JSONArray): List<WhitelistEntry> =
            (0 until json.length()).map { parseEntry(json.getJSONObject(it)) }

        /**
         * Only id is required, because getString throws when it is absent. The other plain fields
         * fall back to empty strings, the fields read through text fall back to null, and a
         * missing events array gives no events.
         */
        fun parseEntry(json: JSONObject): WhitelistEntry {
            val events = json.optJSONArray("events") ?: JSONArray()
            return WhitelistEntry(
                id = json.getString("id"),
                requestedDomain = json.optString("requestedDomain"),
                canonicalDomain = json.optString("canonicalDomain"),
                href = json.optString("href"),
                state = json.optString("state"),
                requestedAt = json.optString("requestedAt"),
                decidedAt = json.text("decidedAt"),
                decisionNote = json.text("decisionNote"),
                deletedAt = json.text("deletedAt"),
                events = (0 until events.length()).map { index ->
                    val event = events.getJSONObject(index)
                    WhitelistEvent(
                        toState = event.optString("toState"),
                        actorEmail = event.text("actorEmail"),
                        note = event.text("note"),
                        createdAt = event.optString("createdAt"),
                    )
                },
            )
        }
    }
}
