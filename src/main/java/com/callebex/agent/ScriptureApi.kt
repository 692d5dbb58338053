/*
 * Wraps an HTTP JSON scripture service, covering the daily passage, saved passages, search, save
 * and unsave. Each public method checks its inputs locally and returns an Err without network
 * traffic when a check fails. Otherwise it hands a method, a URL and a parse lambda to request,
 * which opens the connection and reads the body. Request then maps 2xx responses through the
 * parser, and maps other statuses and any exception to Err messages. The companion functions
 * parseDaily, parsePassages and parsePassage turn JSON objects into DailyScripture and
 * ScripturePassage values.
 */
package com.callebex.agent

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The connection factory can be replaced through the constructor; the default casts
 * URL.openConnection to HttpURLConnection.
 */
class ScriptureApi(
    private val openConnection: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
) {
    fun today(baseUrl: String, bearerToken: String, subjectId: String): ScriptureResult<DailyScripture> {
        // A blank token or subject returns here, before any URL is built or connection opened.
        validateAuth(bearerToken, subjectId)?.let { return it }
        return request(
            method = "GET",
            endpoint = "${baseUrl.trimEnd('/')}/scripture/subjects/${subjectId.trim()}/today",
            bearerToken = bearerToken,
        ) { json ->
            parseDaily(json.getJSONObject("dailyScripture"))
        }
    }

    fun saved(baseUrl: String, bearerToken: String, subjectId: String): ScriptureResult<List<ScripturePassage>> {
        validateAuth(bearerToken, subjectId)?.let { return it }
        return request(
            method = "GET",
            endpoint = "${baseUrl.trimEnd('/')}/scripture/subjects/${subjectId.trim()}/saved",
            bearerToken = bearerToken,
        ) { json ->
            parsePassages(json.optJSONArray("passages") ?: JSONArray())
        }
    }

    fun search(
        baseUrl: String,
        bearerToken: String,
        query: String,
        limit: Int = 5,
    ): ScriptureResult<List<ScripturePassage>> {
        // Search needs only a token, since it is not scoped to a subject.
        if (bearerToken.isBlank()) return ScriptureResult.Err("Sign in before searching Scripture.")
        val trimmedQuery = query.trim()
        // Queries shorter than two characters after trimming succeed with an empty list and send
        // nothing; for example, " a " trims to "a" and returns Ok(emptyList()).
        if (trimmedQuery.length < 2) return ScriptureResult.Ok(emptyList())
        val encodedQuery = URLEncoder.encode(trimmedQuery, "UTF-8")
        // The limit is clamped to 1..10, so 0 becomes 1 and 25 becomes 10.
        val safeLimit = limit.coerceIn(1, 10)
        return request(
            method = "GET",
            endpoint = "${baseUrl.trimEnd('/')}/scripture/search?q=$encodedQuery&limit=$safeLimit",
            bearerToken = bearerToken,
        ) { json ->
            parsePassages(json.optJSONArray("passages") ?: JSONArray())
        }
    }

    fun save(baseUrl: String, bearerToken: String, subjectId: String, passageId: String): ScriptureResult<ScripturePassage> {
        validatePassageRequest(bearerToken, subjectId, passageId)?.let { return it }
        return request(
            method = "PUT",
            endpoint = "${baseUrl.trimEnd('/')}/scripture/subjects/${subjectId.trim()}/saved/${passageId.trim()}",
            bearerToken = bearerToken,
        ) { json ->
            parsePassage(json.getJSONObject("passage"))
        }
    }

    fun unsave(baseUrl: String, bearerToken: String, subjectId: String, passageId: String): ScriptureResult<Boolean> {
        validatePassageRequest(bearerToken, subjectId, passageId)?.let { return it }
        return request(
            method = "DELETE",
            endpoint = "${baseUrl.trimEnd('/')}/scripture/subjects/${subjectId.trim()}/saved/${passageId.trim()}",
            bearerToken = bearerToken,
        ) { json ->
            json.optBoolean("removed", false)
        }
    }

    private fun validateAuth(bearerToken: String, subjectId: String): ScriptureResult.Err? =
        when {
            bearerToken.isBlank() -> ScriptureResult.Err("Sign in before loading Scripture.")
            subjectId.isBlank() -> ScriptureResult.Err("Enroll this device before loading Scripture.")
            else -> null
        }

    // The auth checks run first, so a blank token reports the sign-in message even when passageId
    // is also blank.
    private fun validatePassageRequest(bearerToken: String, subjectId: String, passageId: String): ScriptureResult.Err? =
        validateAuth(bearerToken, subjectId)
            ?: if (passageId.isBlank()) ScriptureResult.Err("Choose a Scripture passage first.") else null

    private fun <T> request(
        method: String,
        endpoint: String,
        bearerToken: String,
        parse: (JSONObject) -> T,
    ): ScriptureResult<T> {
        return try {
            val connection = openConnection(URL(endpoint)).apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Authorization", "Bearer $bearerToken")
                setRequestProperty("Accept", "application/json")
            }
            // The body is read before responseCode is taken here; readResponse itself queries
            // responseCode to choose which stream to read.
            val body = readResponse(connection)
            // An empty body becomes an empty object, so optional-field parsers still run; a
            // non-JSON body throws and is caught below as an Err.
            val json = if (body.isBlank()) JSONObject() else JSONObject(body)
            val statusCode = connection.responseCode
            if (statusCode in 200..299) {
                ScriptureResult.Ok(parse(json))
            } else {
                // The error text prefers "message", then "error", then a fixed fallback.
                ScriptureResult.Err(json.optString("message").ifBlank { json.optString("error").ifBlank { "Scripture request failed." } })
            }
        } catch (error: Exception) {
            // Bad URLs, connection failures and getString on missing required fields all end here
            // as an Err carrying the exception message.
            ScriptureResult.Err(error.message ?: "Scripture request failed.")
        }
    }

    private fun readResponse(connection: HttpURLConnection): String {
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            // When errorStream is null, the code falls back to inputStream; if that throws, the
            // exception reaches request's catch.
            connection.errorStream ?: connection.inputStream
        }
        // A null stream yields an empty string, which request turns into an empty object.
        return stream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
    }

    companion object {
        fun parseDaily(json: JSONObject): DailyScripture {
            val date = json.getString("date")
            // A blank value and the literal text "null" both count as no theme.
            val themeValue = json.optString("theme").takeIf { it.isNotBlank() && it != "null" }
            val passage = parsePassage(json.getJSONObject("passage"))
            return DailyScripture(date = date, theme = themeValue, passage = passage)
        }

        /**
         * Every element must be an object, or getJSONObject throws and the whole list fails.
         */
        fun parsePassages(json: JSONArray): List<ScripturePassage> =
            (0 until json.length()).map { index -> parsePassage(json.getJSONObject(index)) }

        fun parsePassage(json: JSONObject): ScripturePassage =
            ScripturePassage(
                id = json.getString("id"),
                reference = json.getString("reference"),
                text = json.getString("text"),
                themes = parseThemes(json.optJSONArray("themes") ?: JSONArray()),
                saved = json.optBoolean("saved", false),
                savedAt = json.optString("savedAt").takeIf { it.isNotBlank() && it != "null" },
            )

        /**
         * Every element must be a string, or getString throws.
         */
        private fun parseThemes(json: JSONArray): List<String> =
            (0 until json.length()).map { index -> json.getString(index) }
    }
}
