/*
 * Every endpoint sits under base/checkins/subjects/{subjectId}. Each public method validates
 * locally first: token, then subject, then the date or deadline format. A failed check returns
 * CheckinResult.Err without any request. request then calls callApi with notFound set, so a 404
 * becomes CheckinResult.NotFound. It also sets errorFallsBackToInput, so a non-2xx answer with no
 * error stream is read from the input stream. The companion parsers turn settings and entry JSON
 * into data classes. Required keys are read with getJSONObject or getString, which throw when the
 * key is absent, and callApi turns that into Err with the exception's message.
 */
package com.callebex.agent

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** The daily check-in (questionnaire): settings, one day's entry, recent entries, and submitting or editing answers. */
class CheckinApi(
    private val openConnection: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
) {
    fun settings(baseUrl: String, bearerToken: String, subjectId: String): CheckinResult<CheckinSettings> {
        // A non-null validation error is returned at once; null means the checks passed.
        validateAuth(bearerToken, subjectId)?.let { return it }
        // A 2xx answer without a "settings" object throws inside callApi and comes back as Err.
        return request("GET", "${subjectUrl(baseUrl, subjectId)}/settings", bearerToken, null) { json ->
            parseSettings(json.getJSONObject("settings"))
        }
    }

    fun updateSettings(
        baseUrl: String,
        bearerToken: String,
        subjectId: String,
        deadlineTime: String,
        timezone: String,
    ): CheckinResult<CheckinSettings> {
        validateAuth(bearerToken, subjectId)?.let { return it }
        // The trimmed value must match in full: "21:00" and "00:00" pass, "9:00" and "24:00" fail.
        if (!HH_MM_PATTERN.matches(deadlineTime.trim())) return CheckinResult.Err("Enter the deadline as HH:MM, for example 21:00.")
        // The timezone is only checked for blankness; its value is sent trimmed and judged by the
        // server.
        if (timezone.isBlank()) return CheckinResult.Err("Choose a timezone for the check-in deadline.")
        val body = JSONObject().put("deadlineTime", deadlineTime.trim()).put("timezone", timezone.trim())
        return request("PUT", "${subjectUrl(baseUrl, subjectId)}/settings", bearerToken, body) { json ->
            parseSettings(json.getJSONObject("settings"))
        }
    }

    /** The entry for [date] (YYYY-MM-DD); [CheckinResult.NotFound] when that day has none yet. */
    fun entry(baseUrl: String, bearerToken: String, subjectId: String, date: String): CheckinResult<CheckinEntry> {
        // validateDate returns the auth error first, then a date-shape error.
        validateDate(bearerToken, subjectId, date)?.let { return it }
        return request("GET", "${subjectUrl(baseUrl, subjectId)}/entries/${date.trim()}", bearerToken, null) { json ->
            parseEntry(json.getJSONObject("entry"))
        }
    }

    /** Recent entries, newest first, including days the server marked missed. */
    fun entries(baseUrl: String, bearerToken: String, subjectId: String, limit: Int = 14): CheckinResult<List<CheckinEntry>> {
        validateAuth(bearerToken, subjectId)?.let { return it }
        // The limit is clamped: 0 becomes 1, 100 becomes 60, and the default 14 is unchanged.
        val safeLimit = limit.coerceIn(1, 60)
        // A missing "entries" array gives an empty list, not an error.
        return request("GET", "${subjectUrl(baseUrl, subjectId)}/entries?limit=$safeLimit", bearerToken, null) { json ->
            val items = json.optJSONArray("entries") ?: JSONArray()
            (0 until items.length()).map { index -> parseEntry(items.getJSONObject(index)) }
        }
    }

    /** Submits the answers for [date]; a second submission for the same day is an edit. */
    fun submit(
        baseUrl: String,
        bearerToken: String,
        subjectId: String,
        date: String,
        answers: CheckinAnswers,
        notes: String?,
    ): CheckinResult<CheckinEntry> {
        validateDate(bearerToken, subjectId, date)?.let { return it }
        // Notes are trimmed; null or whitespace-only notes go as JSON null, so the key is present
        // with null rather than dropped as a Kotlin null would be.
        val body = JSONObject()
            .put("answers", answersJson(answers))
            .put("notes", notes?.trim()?.takeIf { it.isNotEmpty() } ?: JSONObject.NULL)
        // The same PUT serves a first submission and an edit of that day's entry.
        return request("PUT", "${subjectUrl(baseUrl, subjectId)}/entries/${date.trim()}", bearerToken, body) { json ->
            parseEntry(json.getJSONObject("entry"))
        }
    }

    // Trailing slashes on the base and spaces around subjectId are removed, so "base/" and " s1 "
    // give "base/checkins/subjects/s1".
    private fun subjectUrl(baseUrl: String, subjectId: String) =
        "${baseUrl.trimEnd('/')}/checkins/subjects/${subjectId.trim()}"

    // The token is checked before the subject, so when both are blank the sign-in message is the
    // one shown.
    private fun validateAuth(bearerToken: String, subjectId: String): CheckinResult.Err? =
        when {
            bearerToken.isBlank() -> CheckinResult.Err("Sign in before opening the questionnaire.")
            subjectId.isBlank() -> CheckinResult.Err("Enroll this device before opening the questionnaire.")
            else -> null
        }

    // The auth error wins through the Elvis operator; the pattern checks only digit shape, so
    // "9999-99-99" passes here and is left to the server.
    private fun validateDate(bearerToken: String, subjectId: String, date: String): CheckinResult.Err? =
        validateAuth(bearerToken, subjectId)
            ?: if (!DATE_PATTERN.matches(date.trim())) CheckinResult.Err("Check-in date must be YYYY-MM-DD.") else null

    // endpoint is already a full URL built from subjectUrl, so no base is joined here.
    private fun <T> request(
        method: String,
        endpoint: String,
        bearerToken: String,
        body: JSONObject?,
        parse: (JSONObject) -> T,
    ): CheckinResult<T> = callApi(
        openConnection, endpoint, method, bearerToken, body, "Check-in request failed.", { CheckinResult.Err(it) },
        notFound = CheckinResult.NotFound, errorFallsBackToInput = true,
    ) { CheckinResult.Ok(parse(it)) }

    companion object {
        /**
         * Regex.matches needs the whole string to match, so no anchors are needed.
         */
        private val DATE_PATTERN = "\\d{4}-\\d{2}-\\d{2}".toRegex()
        private val HH_MM_PATTERN = "([01]\\d|2[0-3]):[0-5]\\d".toRegex()

        fun parseSettings(json: JSONObject): CheckinSettings =
            CheckinSettings(
                subjectId = json.optString("subjectId"),
                deadlineTime = json.optString("deadlineTime"),
                timezone = json.optString("timezone"),
            )

        fun parseEntry(json: JSONObject): CheckinEntry {
            // Each key of "answers" maps to optBoolean, so a non-boolean value reads as false; a
            // missing object gives an empty map.
            val answers = json.optJSONObject("answers") ?: JSONObject()
            // A missing "unfavorableAnswerKeys" array gives an empty list; "id" and "date" are
            // required, and their absence throws.
            val unfavorable = json.optJSONArray("unfavorableAnswerKeys") ?: JSONArray()
            return CheckinEntry(
                id = json.getString("id"),
                subjectId = json.optString("subjectId"),
                date = json.getString("date"),
                deadlineAt = json.optString("deadlineAt"),
                answers = answers.keys().asSequence().associateWith { answers.optBoolean(it) },
                notes = optText(json, "notes"),
                submittedAt = optText(json, "submittedAt"),
                edited = json.optBoolean("edited", false),
                editedAt = optText(json, "editedAt"),
                missedAt = optText(json, "missedAt"),
                unfavorableAnswerKeys = (0 until unfavorable.length()).map { unfavorable.getString(it) },
                needsFollowUp = json.optBoolean("needsFollowUp", false),
            )
        }

        /**
         * All six answers are always sent, whatever their values, under these fixed keys.
         */
        fun answersJson(answers: CheckinAnswers): JSONObject =
            JSONObject()
                .put("spentTimeWithGod", answers.spentTimeWithGod)
                .put("gotInWord", answers.gotInWord)
                .put("entertainedImpureThoughts", answers.entertainedImpureThoughts)
                .put("lookedAtWrongThing", answers.lookedAtWrongThing)
                .put("tookImmoralAction", answers.tookImmoralAction)
                .put("needsPartnerFollowup", answers.needsPartnerFollowup)

        // Blank values and the literal "null" are treated as absent.
        private fun optText(json: JSONObject, key: String): String? =
            json.optString(key).takeUnless { it.isBlank() || it == "null" }
    }
}
