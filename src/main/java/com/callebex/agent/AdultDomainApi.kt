/*
 * Calls the adult-domain submission endpoints for one subject, listing earlier submissions and
 * posting new ones, and turns the JSON replies into AdultDomainSubmission values. Each public call
 * first runs validate, which returns an Err before any connection is opened when the token or
 * subject id is blank. Otherwise request joins the base URL and path and hands everything to
 * callApi with a shared failure message. The companion parsers build submissions and their events
 * from reply objects. The constructor's connection factory lets callers replace how the
 * HttpURLConnection is opened.
 */
package com.callebex.agent

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

private const val SIGN_IN_FOR_ADULT_DOMAINS = "Sign in before submitting blocked-domain requests."

/**
 * Adult-content domains the Vower recommends for everyone's block list, and their review state.
 */
class AdultDomainApi(
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {
    // The subject id is trimmed before it goes into the path, so " s1 " becomes
    // /adult-domains/subjects/s1/submissions. A reply with no submissions array yields an empty
    // list.
    fun submissions(baseUrl: String, bearerToken: String, subjectId: String): AdultDomainResult<List<AdultDomainSubmission>> {
        validate(bearerToken, subjectId)?.let { return it }
        return request(baseUrl, "GET", "/adult-domains/subjects/${subjectId.trim()}/submissions", bearerToken, null) { json ->
            parseSubmissions(json.optJSONArray("submissions") ?: JSONArray())
        }
    }

    // Token and subject are checked before the domain, so a signed-out user sees the sign-in
    // message even when the domain is empty. The reply must hold a submission object, because
    // getJSONObject throws JSONException when it is missing.
    fun submit(baseUrl: String, bearerToken: String, subjectId: String, domain: String, reason: String?): AdultDomainResult<AdultDomainSubmission> {
        validate(bearerToken, subjectId)?.let { return it }
        if (domain.isBlank()) return AdultDomainResult.Err("Enter the domain to recommend first.")
        val body = JSONObject().put("domain", domain.trim())
        // A reason of only spaces is left out of the body entirely rather than sent as an empty
        // string.
        reason?.takeIf { it.isNotBlank() }?.let { body.put("reason", it.trim()) }
        return request(baseUrl, "POST", "/adult-domains/subjects/${subjectId.trim()}/submissions", bearerToken, body) { json ->
            parseSubmission(json.getJSONObject("submission"))
        }
    }

    // Returns null only when both values are present. The token is checked first, so if both are
    // blank the sign-in message wins.
    private fun validate(bearerToken: String, subjectId: String): AdultDomainResult.Err? = when {
        bearerToken.isBlank() -> AdultDomainResult.Err(SIGN_IN_FOR_ADULT_DOMAINS)
        subjectId.isBlank() -> AdultDomainResult.Err("Enroll this device before submitting blocked-domain requests.")
        else -> null
    }

    private fun <T> request(
        baseUrl: String,
        method: String,
        path: String,
        bearerToken: String,
        body: JSONObject?,
        parse: (JSONObject) -> T,
    ): AdultDomainResult<T> = callApi(
        openConnection, baseUrl.trimEnd('/') + path, method, bearerToken, body,
        "Blocked-domain request failed.", { AdultDomainResult.Err(it) },
    ) { AdultDomainResult.Ok(parse(it)) }

    companion object {
        /**
         * Treats a missing value, a blank value and the literal text "null" all as absent, so a
         * JSON null that optString renders as "null" becomes Kotlin null.
         */
        private fun JSONObject.text(key: String): String? = optString(key).takeUnless { it.isBlank() || it == "null" }

        /**
         * Keeps array order; an element that is not an object makes getJSONObject throw.
         */
        fun parseSubmissions(json: JSONArray): List<AdultDomainSubmission> =
            (0 until json.length()).map { parseSubmission(json.getJSONObject(it)) }

        /**
         * Only id is required, since getString throws when it is absent. Other plain fields fall
         * back to "" through optString, and the nullable fields go through text.
         */
        fun parseSubmission(json: JSONObject): AdultDomainSubmission {
            val events = json.optJSONArray("events") ?: JSONArray()
            return AdultDomainSubmission(
                id = json.getString("id"),
                requestedDomain = json.optString("requestedDomain"),
                canonicalDomain = json.optString("canonicalDomain"),
                reason = json.text("reason"),
                status = json.optString("status"),
                submittedAt = json.optString("submittedAt"),
                reviewedAt = json.text("reviewedAt"),
                reviewNote = json.text("reviewNote"),
                events = (0 until events.length()).map { index ->
                    val event = events.getJSONObject(index)
                    AdultDomainEvent(
                        toStatus = event.optString("toStatus"),
                        actorEmail = event.text("actorEmail"),
                        note = event.text("note"),
                        createdAt = event.optString("createdAt"),
                    )
                },
            )
        }
    }
}
