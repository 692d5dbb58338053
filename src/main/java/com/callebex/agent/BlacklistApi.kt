/*
 * Calls a blacklist HTTP API to list, add and remove a subject's entries and turns the JSON
 * replies into BlacklistEntry values. Each public method first checks the token and subject id,
 * then builds a path and passes it to request. request joins that path to the base URL and hands
 * it to the shared callApi helper with mappers that wrap a parsed reply in BlacklistResult.Ok and
 * an error message in BlacklistResult.Err. The connection factory is a constructor parameter, so
 * requests can use another source of HttpURLConnection.
 */
package com.callebex.agent

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

private const val SIGN_IN_FOR_BLACKLIST = "Sign in before managing blacklist entries."

/** The Vower's personal blacklist: list, add and remove entries. */
internal class BlacklistApi(
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {
    /** Entries of the Vower [subjectId], removed ones included. */
    fun entries(baseUrl: String, bearerToken: String, subjectId: String): BlacklistResult<List<BlacklistEntry>> {
        // A blank token or subject id returns its error before request is called.
        validate(bearerToken, subjectId)?.let { return it }
        // A reply without an entries array yields an empty list rather than an error.
        return request(baseUrl, "GET", "/blacklist/subjects/${subjectId.trim()}/entries", bearerToken, null) { json ->
            parseEntries(json.optJSONArray("entries") ?: JSONArray())
        }
    }

    fun add(baseUrl: String, bearerToken: String, subjectId: String, domain: String, note: String? = null): BlacklistResult<BlacklistEntry> {
        validate(bearerToken, subjectId)?.let { return it }
        if (domain.isBlank()) return BlacklistResult.Err("Enter the domain to block first.")
        val body = JSONObject().put("domain", domain.trim())
        // Domain and note are trimmed, and a blank or null note is left out of the body entirely.
        note?.takeIf { it.isNotBlank() }?.let { body.put("note", it.trim()) }
        return request(baseUrl, "POST", "/blacklist/subjects/${subjectId.trim()}/entries", bearerToken, body) { json ->
            parseEntry(json.getJSONObject("entry"))
        }
    }

    fun remove(baseUrl: String, bearerToken: String, subjectId: String, entryId: String): BlacklistResult<BlacklistEntry> {
        validate(bearerToken, subjectId)?.let { return it }
        // The entry id is trimmed into the path, and the reply's entry object is parsed and
        // returned.
        return request(baseUrl, "DELETE", "/blacklist/subjects/${subjectId.trim()}/entries/${entryId.trim()}", bearerToken, null) { json ->
            parseEntry(json.getJSONObject("entry"))
        }
    }

    // The token is checked first, so when both values are blank the sign-in message wins.
    private fun validate(bearerToken: String, subjectId: String): BlacklistResult.Err? = when {
        bearerToken.isBlank() -> BlacklistResult.Err(SIGN_IN_FOR_BLACKLIST)
        subjectId.isBlank() -> BlacklistResult.Err("Enroll this device before managing blacklist entries.")
        else -> null
    }

    private fun <T> request(
        baseUrl: String,
        method: String,
        path: String,
        bearerToken: String,
        body: JSONObject?,
        parse: (JSONObject) -> T,
    ): BlacklistResult<T> = callApi(
        openConnection, baseUrl.trimEnd('/') + path, method, bearerToken, body,
        "Blacklist request failed.", { BlacklistResult.Err(it) },
    ) { BlacklistResult.Ok(parse(it)) }

    companion object {
        /**
         * Absent keys, blank text and the literal "null" that optString gives for JSON null all
         * become Kotlin null.
         */
        private fun JSONObject.text(key: String): String? = optString(key).takeUnless { it.isBlank() || it == "null" }

        fun parseEntries(json: JSONArray): List<BlacklistEntry> =
            (0 until json.length()).map { parseEntry(json.getJSONObject(it)) }

        fun parseEntry(json: JSONObject): BlacklistEntry {
            // Entries without an events array get an empty event list.
            val events = json.optJSONArray("events") ?: JSONArray()
            // Only id uses getString, so a missing id throws, while the other plain fields fall
            // back to optString's empty string.
            return BlacklistEntry(
                id = json.getString("id"),
                requestedDomain = json.optString("requestedDomain"),
                canonicalDomain = json.optString("canonicalDomain"),
                href = json.optString("href"),
                state = json.optString("state"),
                note = json.text("note"),
                addedAt = json.optString("addedAt"),
                removedAt = json.text("removedAt"),
                removalNote = json.text("removalNote"),
                deletedAt = json.text("deletedAt"),
                events = (0 until events.length()).map { index ->
                    val event = events.getJSONObject(index)
                    BlacklistEvent(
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
