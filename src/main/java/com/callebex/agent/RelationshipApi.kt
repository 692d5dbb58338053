/*
 * Calls the partner endpoints: lists of linked partners and invites, creating and revoking
 * invites, removing a partner, the self partner link, and the Vowers the account partners for.
 * Every subject-scoped method runs validate first and returns its Err before any request;
 * createInvite adds its own email and name checks. All calls go through request, which joins base
 * URL and path and hands callApi a parser; the companion parsers turn reply objects into
 * LinkedPartner, PartnerInvite and PartnerSubject, each requiring its id key and defaulting the
 * other keys.
 */
package com.callebex.agent

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Partner links, partner invites, the self partner link and the Vowers an account partners for.
 */
class RelationshipApi(
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {
    // A reply without a partners array gives an empty list rather than an error.
    fun linkedPartners(baseUrl: String, bearerToken: String, subjectId: String): RelationshipResult<List<LinkedPartner>> {
        validate(bearerToken, subjectId)?.let { return it }
        return request(baseUrl, "GET", "/partners/subjects/${subjectId.trim()}/partners", bearerToken, null, "Partner list request failed.") { json ->
            json.optJSONArray("partners")?.let { arr -> List(arr.length()) { i -> parsePartner(arr.getJSONObject(i)) } }.orEmpty()
        }
    }

    // As with partners, a missing invites array gives an empty list.
    fun invites(baseUrl: String, bearerToken: String, subjectId: String): RelationshipResult<List<PartnerInvite>> {
        validate(bearerToken, subjectId)?.let { return it }
        return request(baseUrl, "GET", "/partners/subjects/${subjectId.trim()}/invites", bearerToken, null, "Invite list request failed.") { json ->
            json.optJSONArray("invites")?.let { arr -> List(arr.length()) { i -> parseInvite(arr.getJSONObject(i)) } }.orEmpty()
        }
    }

    /** Invites a partner by email; the server answers with the invite and its URL. */
    fun createInvite(
        baseUrl: String,
        bearerToken: String,
        subjectId: String,
        email: String,
        partnerDisplayName: String,
    ): RelationshipResult<PartnerInvite> {
        // Checks run in order token, subject, email, name, and the first failure is returned
        // without a network call.
        validate(bearerToken, subjectId)?.let { return it }
        val cleanEmail = email.trim()
        // The only email check is that the trimmed text contains an at sign.
        if (!cleanEmail.contains('@')) return RelationshipResult.Err("Enter your partner's email address.")
        if (partnerDisplayName.isBlank()) return RelationshipResult.Err("Enter your partner's name.")
        val body = JSONObject()
            .put("contactType", "email")
            .put("contactValue", cleanEmail)
            .put("partnerDisplayName", partnerDisplayName.trim())
        return request(baseUrl, "POST", "/partners/subjects/${subjectId.trim()}/invites", bearerToken, body, "Invite could not be created.") {
            // The reply must contain an invite object; getJSONObject does not fall back to an
            // empty one as the planned offline parser does.
            parseInvite(it.getJSONObject("invite"))
        }
    }

    // The revoke is a POST with an empty JSON body; the reply carries the invite in its revoked
    // state.
    fun revokeInvite(baseUrl: String, bearerToken: String, subjectId: String, inviteId: String): RelationshipResult<PartnerInvite> {
        validate(bearerToken, subjectId)?.let { return it }
        return request(
            baseUrl, "POST", "/partners/subjects/${subjectId.trim()}/invites/${inviteId.trim()}/revoke",
            bearerToken, JSONObject(), "Invite could not be revoked.",
        ) { parseInvite(it.getJSONObject("invite")) }
    }

    // A DELETE with no body; missing reply keys read as false or 0, so a missing removed key
    // counts as not removed.
    fun removePartner(baseUrl: String, bearerToken: String, subjectId: String, partnerId: String): RelationshipResult<PartnerRemoval> {
        validate(bearerToken, subjectId)?.let { return it }
        return request(
            baseUrl, "DELETE", "/partners/subjects/${subjectId.trim()}/partners/${partnerId.trim()}",
            bearerToken, null, "Partner could not be removed.",
        ) { json ->
            PartnerRemoval(ok = json.optBoolean("ok"), removed = json.optBoolean("removed"), notified = json.optInt("notified"))
        }
    }

    /** Links the signed-in account as a partner of its own Vower profile. */
    fun linkSelf(baseUrl: String, bearerToken: String, subjectId: String): RelationshipResult<SelfPartnerLink> {
        // The reply's alreadyLinked tells whether the link existed before this call.
        validate(bearerToken, subjectId)?.let { return it }
        return request(
            baseUrl, "POST", "/partners/subjects/${subjectId.trim()}/self-link",
            bearerToken, JSONObject(), "Your own partner link could not be made.",
        ) { json ->
            SelfPartnerLink(
                subjectId = json.optString("subjectId"),
                partnerId = json.optString("partnerId"),
                alreadyLinked = json.optBoolean("alreadyLinked"),
            )
        }
    }

    /** The Vowers the signed-in account partners for. */
    fun partnerSubjects(baseUrl: String, bearerToken: String): RelationshipResult<List<PartnerSubject>> {
        // This list belongs to the signed-in account rather than a subject, so only the token is
        // checked.
        if (bearerToken.isBlank()) return RelationshipResult.Err("Sign in before loading the Vowers you partner for.")
        return request(baseUrl, "GET", "/partners/me/subjects", bearerToken, null, "Partnered Vowers request failed.") { json ->
            json.optJSONArray("subjects")?.let { arr -> List(arr.length()) { i -> parsePartnerSubject(arr.getJSONObject(i)) } }.orEmpty()
        }
    }

    // The token is checked before the subject, so with both blank the sign-in message is returned.
    private fun validate(bearerToken: String, subjectId: String): RelationshipResult.Err? = when {
        bearerToken.isBlank() -> RelationshipResult.Err("Sign in before managing partners.")
        subjectId.isBlank() -> RelationshipResult.Err("Load your Vower profile before managing partners.")
        else -> null
    }

    // The trailing slash is removed from the base URL so the path joins with exactly one slash.
    private fun <T> request(
        baseUrl: String,
        method: String,
        path: String,
        bearerToken: String,
        body: JSONObject?,
        fallback: String,
        parse: (JSONObject) -> T,
    ): RelationshipResult<T> = callApi(
        openConnection, baseUrl.trimEnd('/') + path, method, bearerToken, body, fallback, { RelationshipResult.Err(it) },
    ) { RelationshipResult.Ok(parse(it)) }

    companion object {
        // Blank values and the literal "null" are treated as absent.
        private fun JSONObject.optValue(key: String): String? =
            optString(key).takeUnless { it.isBlank() || it == "null" }

        /**
         * partnerId is required and read with getString; the other keys fall back to empty
         * strings, false, or null for accountId.
         */
        fun parsePartner(json: JSONObject): LinkedPartner = LinkedPartner(
            partnerId = json.getString("partnerId"),
            accountId = json.optValue("accountId"),
            email = json.optString("email"),
            displayName = json.optString("displayName"),
            linkedAt = json.optString("linkedAt"),
            isSelfPartner = json.optBoolean("isSelfPartner"),
        )

        /**
         * Only id is required; the accepted, revoked and URL fields are null when blank or the
         * text null, which is how an invite's state is told apart.
         */
        fun parseInvite(json: JSONObject): PartnerInvite = PartnerInvite(
            id = json.getString("id"),
            subjectId = json.optString("subjectId"),
            contactType = json.optString("contactType"),
            contactValue = json.optString("contactValue"),
            partnerDisplayName = json.optString("partnerDisplayName"),
            inviteUrl = json.optValue("inviteUrl"),
            expiresAt = json.optString("expiresAt"),
            acceptedAt = json.optValue("acceptedAt"),
            acceptedByAccountId = json.optValue("acceptedByAccountId"),
            revokedAt = json.optValue("revokedAt"),
            createdAt = json.optString("createdAt"),
        )

        /**
         * subjectId is required; the remaining fields fall back to empty strings.
         */
        fun parsePartnerSubject(json: JSONObject): PartnerSubject = PartnerSubject(
            subjectId = json.getString("subjectId"),
            partnerId = json.optString("partnerId"),
            displayName = json.optString("displayName"),
            linkedAt = json.optString("linkedAt"),
        )
    }
}
