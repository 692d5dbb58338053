/*
 * Reads the "canary" object from a JSON response body, returning null when the body is blank or
 * unparsable, or lacks a non-blank name and nonce.
 */
package com.callebex.agent

import org.json.JSONObject

internal object CanaryParser {
    fun parse(responseBody: String?): Canary? {
        if (responseBody.isNullOrBlank()) return null
        return try {
            val canary = JSONObject(responseBody).optJSONObject("canary") ?: return null
            val name = canary.optString("name", "")
            val nonce = canary.optString("nonce", "")
            if (name.isBlank() || nonce.isBlank()) return null
            Canary(
                name = name,
                nonce = nonce,
                deadlineSeconds = canary.optInt("deadlineSeconds", 0),
            )
        } catch (_: Exception) {
            null
        }
    }
}
