/*
 * Each public method checks its required fields, builds a JSON body and passes method, path,
 * fallback text and a parser to request. request joins the base URL and path and calls callApi,
 * which wraps a 2xx answer into AuthResult.Ok through the parser and any other status or exception
 * into AuthResult.Err with the server's message or the fallback. Unlike AccountApi's helper, this
 * request makes no token check, so account checks its token itself. The companion parsers read
 * fields leniently with opt calls, so missing keys give defaults instead of errors.
 */
package com.callebex.agent

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Sign-in, account creation, the signed-in account and sign-out. */
class AuthApi(
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {
    fun login(baseUrl: String, email: String, password: String): AuthResult<AuthSession> {
        // Email and password are sent as typed, without trimming.
        if (email.isBlank() || password.isBlank()) return AuthResult.Err("Enter your email and password.")
        val body = JSONObject().put("email", email).put("password", password)
        return request(baseUrl, "POST", "/auth/login", null, body, "Sign-in failed.") { parseSession(it) }
    }

    fun signup(baseUrl: String, email: String, password: String, displayName: String): AuthResult<SignupResult> {
        if (email.isBlank() || password.isBlank()) return AuthResult.Err("Enter your email and password.")
        // displayName is not checked and may be sent blank.
        val body = JSONObject().put("email", email).put("password", password).put("displayName", displayName)
        return request(baseUrl, "POST", "/auth/signup", null, body, "Account creation failed.") {
            SignupResult(accountId = it.optString("accountId"))
        }
    }

    fun account(baseUrl: String, bearerToken: String): AuthResult<AccountSummary> {
        if (bearerToken.isBlank()) return AuthResult.Err("Sign in before loading your account.")
        return request(baseUrl, "GET", "/accounts/me", bearerToken, null, "Account request failed.") { parseSummary(it) }
    }

    // Posts an empty JSON body; the empty parser makes any 2xx Ok(Unit).
    fun logout(baseUrl: String, bearerToken: String): AuthResult<Unit> =
        request(baseUrl, "POST", "/auth/logout", bearerToken, JSONObject(), "Sign-out failed.") { }

    private fun <T> request(
        baseUrl: String,
        method: String,
        path: String,
        bearerToken: String?,
        body: JSONObject?,
        fallback: String,
        parse: (JSONObject) -> T,
    ): AuthResult<T> = callApi(
        openConnection, baseUrl.trimEnd('/') + path, method, bearerToken, body, fallback, { AuthResult.Err(it) },
    ) { AuthResult.Ok(parse(it)) }

    companion object {
        /**
         * A missing token or expiresAt becomes "" rather than an error.
         */
        fun parseSession(json: JSONObject): AuthSession =
            AuthSession(token = json.optString("token"), expiresAt = json.optString("expiresAt"))

        fun parseSummary(json: JSONObject): AccountSummary {
            // Profile fields live in the nested "account" object; without it, id and email are ""
            // and every other field is null.
            val account = json.optJSONObject("account") ?: JSONObject()
            // Blank text and the literal "null" count as absent.
            fun text(key: String) = account.optString(key).takeUnless { it.isBlank() || it == "null" }
            // loginMethods.password is false when the object or its key is missing.
            return AccountSummary(
                account = AccountProfile(
                    id = account.optString("id"),
                    email = account.optString("email"),
                    subjectId = text("subjectId"),
                    subjectDisplayName = text("subjectDisplayName"),
                    subjectUsername = text("subjectUsername"),
                    subjectDisplayLabel = text("subjectDisplayLabel"),
                    partnerId = text("partnerId"),
                    partnerDisplayName = text("partnerDisplayName"),
                ),
                loginMethods = AccountLoginMethods(
                    password = json.optJSONObject("loginMethods")?.optBoolean("password") ?: false,
                ),
            )
        }
    }
}
