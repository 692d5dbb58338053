/*
 * Wraps the router-protection HTTP endpoints. Each public call checks its token and ID first,
 * builds a URL and an optional JSON body, and hands them to `request`. `request` opens the
 * connection through the injectable `openConnection` factory, sends the body, and reads the reply
 * from the success or error stream according to the status code. It then turns the reply into `Ok`
 * with the parsed value, or into `Err` with a message. `parseHomeNetwork` maps the reply JSON into
 * `HomeNetwork`, filling defaults for absent fields.
 */
package com.callebex.agent

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Home Router Protection client. */
class RouterApi(
    private val openConnection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    // Blank credentials return `Err` without any network call. A missing `homeNetworks` array
    // yields an empty list. A non-object element makes `getJSONObject` throw inside the parse
    // lambda, and `request` catches that and returns `Err`.
    fun listHomeNetworks(baseUrl: String, bearerToken: String, subjectId: String): RouterResult<List<HomeNetwork>> {
        if (bearerToken.isBlank()) return RouterResult.Err("Sign in before loading router protection.")
        if (subjectId.isBlank()) return RouterResult.Err("Enroll this device before loading router protection.")
        return request(
            method = "GET",
            endpoint = "${baseUrl.trimEnd('/')}/router/subjects/${subjectId.trim()}/home-networks",
            bearerToken = bearerToken,
        ) { json ->
            val array = json.optJSONArray("homeNetworks")
            (0 until (array?.length() ?: 0)).map { index -> parseHomeNetwork(array!!.getJSONObject(index)) }
        }
    }

    // Creates a home network in manual existing-router mode. A blank or whitespace-only label is
    // sent as "Home router".
    fun createExistingRouter(
        baseUrl: String,
        bearerToken: String,
        subjectId: String,
        label: String,
        routerModel: String?,
    ): RouterResult<HomeNetworkMutation> {
        if (bearerToken.isBlank()) return RouterResult.Err("Sign in before starting router protection.")
        if (subjectId.isBlank()) return RouterResult.Err("Enroll this device before starting router protection.")
        val body = JSONObject()
            .put("label", label.trim().ifBlank { "Home router" })
            .put("setupMode", "existing_router_manual")
        // The `routerModel` key is left out entirely when the model is null or blank, rather than
        // being sent empty.
        if (!routerModel.isNullOrBlank()) body.put("routerModel", routerModel.trim())
        // The reply must contain a `homeNetwork` object; otherwise `getJSONObject` throws and the
        // result becomes `Err`. The setup token and its expiry become null when they are absent or
        // blank.
        return request(
            method = "POST",
            endpoint = "${baseUrl.trimEnd('/')}/router/subjects/${subjectId.trim()}/home-networks",
            bearerToken = bearerToken,
            body = body,
        ) { json ->
            HomeNetworkMutation(
                homeNetwork = parseHomeNetwork(json.getJSONObject("homeNetwork")),
                setupToken = json.optString("setupToken").takeIf { it.isNotBlank() },
                setupTokenExpiresAt = json.optString("setupTokenExpiresAt").takeIf { it.isNotBlank() },
            )
        }
    }

    fun requestCustodyConfirmation(
        baseUrl: String,
        bearerToken: String,
        homeNetworkId: String,
        trustedPersonName: String?,
    ): RouterResult<HomeNetwork> {
        if (bearerToken.isBlank()) return RouterResult.Err("Sign in before requesting custody confirmation.")
        if (homeNetworkId.isBlank()) return RouterResult.Err("Start router protection before requesting custody confirmation.")
        // A null or blank name asks the linked partner for custody. Any other value asks a trusted
        // person and sends the name trimmed of surrounding spaces.
        val body = if (trustedPersonName.isNullOrBlank()) {
            JSONObject()
                .put("custodianType", "linked_partner")
                .put("reason", "Requested from Android router onboarding")
        } else {
            JSONObject()
                .put("custodianType", "trusted_person")
                .put("trustedPersonName", trustedPersonName.trim())
                .put("reason", "Requested from Android router onboarding")
        }
        return request(
            method = "POST",
            endpoint = "${baseUrl.trimEnd('/')}/router/home-networks/${homeNetworkId.trim()}/custody/request",
            bearerToken = bearerToken,
            body = body,
        ) { json -> parseHomeNetwork(json.getJSONObject("homeNetwork")) }
    }

    // The single path all public calls share. Any exception thrown while connecting, writing,
    // reading or parsing is caught below, so callers receive a `RouterResult` rather than an
    // exception from this code.
    private fun <T> request(
        method: String,
        endpoint: String,
        bearerToken: String,
        body: JSONObject? = null,
        parse: (JSONObject) -> T,
    ): RouterResult<T> {
        return try {
            // The method, timeouts and headers are set before the body is written.
            // `HttpURLConnection` rejects header changes once the output stream has opened the
            // connection, and `doOutput` must be true before `outputStream` is requested.
            val connection = openConnection(URL(endpoint)).apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Authorization", "Bearer $bearerToken")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // `use` closes the writer, which flushes and closes the stream so the full
                    // body is sent.
                    OutputStreamWriter(outputStream).use { it.write(body.toString()) }
                }
            }
            val text = readResponse(connection)
            // An empty reply becomes an empty object, so the parse lambda and the error lookup
            // still work. For example, a 2xx with no body gives an empty list in
            // `listHomeNetworks`. In `createExistingRouter` it gives `Err`, because `homeNetwork`
            // is required.
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (connection.responseCode !in 200..299) {
                // The error text comes from `message`, then from `error`, then from the generic
                // text.
                val message = json.optString("message").ifBlank { json.optString("error").ifBlank { "Router request failed." } }
                RouterResult.Err(message)
            } else {
                RouterResult.Ok(parse(json))
            }
        } catch (error: Exception) {
            // Exceptions with a null message fall back to the generic text.
            RouterResult.Err(error.message ?: "Router request failed.")
        }
    }

    // Reads the whole body. A status of 200–299 reads the success stream; any other status reads
    // the error stream.
    private fun readResponse(connection: HttpURLConnection): String =
        ((if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
            .bufferedReader().use { it.readText() })

    companion object {
        // `opt*` reads turn missing fields into empty strings. Missing `filtering`, `custody` and
        // `coverageBoundary` objects are replaced with empty ones, so those parts always exist.
        // `currentAghClient` and `policyScope` are null when absent.
        fun parseHomeNetwork(json: JSONObject): HomeNetwork {
            val filtering = json.optJSONObject("filtering") ?: JSONObject()
            val custody = json.optJSONObject("custody") ?: JSONObject()
            val coverage = json.optJSONObject("coverageBoundary") ?: JSONObject()
            return HomeNetwork(
                homeNetworkId = json.optString("homeNetworkId"),
                subjectId = json.optString("subjectId"),
                label = json.optString("label"),
                setupMode = json.optString("setupMode"),
                routerModel = json.optString("routerModel").takeIf { it.isNotBlank() },
                lifecycleStatus = json.optString("lifecycleStatus"),
                custodyStatus = json.optString("custodyStatus"),
                filterConfigurationStatus = json.optString("filterConfigurationStatus"),
                currentAghClient = json.optJSONObject("currentAghClient")?.let {
                    RouterCurrentAghClient(
                        id = it.optString("id"),
                        clientId = it.optString("clientId"),
                        label = it.optString("label"),
                        state = it.optString("state"),
                        createdAt = it.optString("createdAt"),
                    )
                },
                policyScope = json.optJSONObject("policyScope")?.let {
                    RouterPolicyScope(
                        type = it.optString("type"),
                        subjectId = it.optString("subjectId"),
                        whitelist = it.optString("whitelist"),
                        blacklist = it.optString("blacklist"),
                        multiVowerHomes = it.optString("multiVowerHomes"),
                    )
                },
                coverageBoundary = RouterCoverageBoundary(
                    type = coverage.optString("type"),
                    copy = coverage.optString("copy"),
                ),
                custody = RouterCustody(
                    status = custody.optString("status"),
                    copy = custody.optString("copy"),
                    needsAttention = custody.optBoolean("needsAttention", true),
                    partnerDisplayName = custody.optString("partnerDisplayName").takeIf { it.isNotBlank() },
                    trustedPersonName = custody.optString("trustedPersonName").takeIf { it.isNotBlank() },
                    confirmedAt = custody.optString("confirmedAt").takeIf { it.isNotBlank() },
                    expiresAt = custody.optString("expiresAt").takeIf { it.isNotBlank() },
                    updatedAt = custody.optString("updatedAt").takeIf { it.isNotBlank() },
                ),
                filtering = RouterFiltering(
                    status = filtering.optString("status"),
                    copy = filtering.optString("copy"),
                    dohUrl = filtering.optString("dohUrl").takeIf { it.isNotBlank() },
                    fallbackDns = filtering.optJSONArray("fallbackDns").stringList(),
                    setupInstructions = filtering.optJSONArray("setupInstructions").stringList(),
                ),
                createdAt = json.optString("createdAt"),
                updatedAt = json.optString("updatedAt"),
            )
        }
    }
}

/** Non-blank string entries of the array; empty when the array is missing. */
private fun JSONArray?.stringList(): List<String> =
    (0 until (this?.length() ?: 0)).mapNotNull { index -> this?.optString(index)?.takeIf { it.isNotBlank() } }
