package com.callebex.agent

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Sends one API request (10 s timeouts, the bearer token when given, [body] as JSON) and answers the
 * status code with the JSON answer, empty when blank. A non-2xx answer is read from the error stream,
 * or the input stream when there is none and [errorFallsBackToInput]. Connection and JSON failures throw.
 */
internal fun sendJson(
    openConnection: (URL) -> HttpURLConnection,
    url: String,
    method: String,
    bearerToken: String?,
    body: JSONObject?,
    errorFallsBackToInput: Boolean = false,
): Pair<Int, JSONObject> {
    val connection = openConnection(URL(url)).apply {
        requestMethod = method
        connectTimeout = 10_000
        readTimeout = 10_000
        bearerToken?.let { setRequestProperty("Authorization", "Bearer $it") }
        setRequestProperty("Accept", "application/json")
    }
    if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
    }
    val code = connection.responseCode
    val stream = when {
        code in 200..299 -> connection.inputStream
        errorFallsBackToInput -> connection.errorStream ?: connection.inputStream
        else -> connection.errorStream
    }
    val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
    return code to (text.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject())
}

/**
 * [sendJson] as a client's result: a 2xx answer goes to [ok], a 404 to [notFound] when given, any other
 * to [err] with the server's message, then error, then [fallback]; a failure (parsing included) goes to
 * [err] with its message or [fallback].
 */
internal fun <R> callApi(
    openConnection: (URL) -> HttpURLConnection,
    url: String,
    method: String,
    bearerToken: String?,
    body: JSONObject?,
    fallback: String,
    err: (String) -> R,
    notFound: R? = null,
    errorFallsBackToInput: Boolean = false,
    ok: (JSONObject) -> R,
): R = try {
    val (code, json) = sendJson(openConnection, url, method, bearerToken, body, errorFallsBackToInput)
    when {
        code in 200..299 -> ok(json)
        code == 404 && notFound != null -> notFound
        else -> err(json.optString("message").ifBlank { json.optString("error").ifBlank { fallback } })
    }
} catch (error: Exception) {
    err(error.message ?: fallback)
}
