package com.callebex.agent

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Partner message threads: one thread per Vower and linked partner account. */
class MessageApi(
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {
    /** The threads of the signed-in account, as Vower and as partner. */
    fun threads(baseUrl: String, bearerToken: String): MessageResult<List<MessageThread>> {
        if (bearerToken.isBlank()) return MessageResult.Err("Sign in before opening messages.")
        return request("GET", baseUrl.trimEnd('/') + "/messages/threads", bearerToken, null) { json ->
            json.optJSONArray("threads")?.let { arr -> List(arr.length()) { i -> parseThread(arr.getJSONObject(i)) } }
                ?: emptyList()
        }
    }

    fun listMessages(
        baseUrl: String,
        bearerToken: String,
        threadId: String,
        limit: Int = 50,
    ): MessageResult<List<MessageItem>> {
        validate(bearerToken, threadId)?.let { return it }
        val endpoint = threadEndpoint(baseUrl, threadId) + "/messages?limit=${limit.coerceIn(1, 100)}"
        return request("GET", endpoint, bearerToken, null) { json ->
            json.optJSONArray("messages")?.let { arr -> List(arr.length()) { i -> parseMessage(arr.getJSONObject(i)) } }
                ?: emptyList()
        }
    }

    fun send(
        baseUrl: String,
        bearerToken: String,
        threadId: String,
        messageBody: String,
    ): MessageResult<SentMessage> {
        validate(bearerToken, threadId)?.let { return it }
        val cleanBody = messageBody.trim()
        if (cleanBody.isBlank()) return MessageResult.Err("Enter a message before sending.")
        if (cleanBody.length > 5000) return MessageResult.Err("Message must be 5000 characters or fewer.")
        return request("POST", threadEndpoint(baseUrl, threadId) + "/messages", bearerToken, JSONObject().put("body", cleanBody)) { json ->
            SentMessage(message = parseMessage(json.getJSONObject("message")), notified = json.optInt("notified", 0))
        }
    }

    fun markRead(baseUrl: String, bearerToken: String, threadId: String): MessageResult<Boolean> {
        validate(bearerToken, threadId)?.let { return it }
        return request("POST", threadEndpoint(baseUrl, threadId) + "/read", bearerToken, JSONObject()) { json ->
            json.optBoolean("read", true)
        }
    }

    private fun validate(bearerToken: String, threadId: String): MessageResult.Err? = when {
        bearerToken.isBlank() -> MessageResult.Err("Sign in before opening messages.")
        threadId.isBlank() -> MessageResult.Err("Choose a conversation first.")
        else -> null
    }

    private fun threadEndpoint(baseUrl: String, threadId: String): String =
        baseUrl.trimEnd('/') + "/messages/threads/" + URLEncoder.encode(threadId.trim(), Charsets.UTF_8.name())

    private fun <T> request(
        method: String,
        endpoint: String,
        bearerToken: String,
        body: JSONObject?,
        parse: (JSONObject) -> T,
    ): MessageResult<T> = callApi(
        openConnection, endpoint, method, bearerToken, body, "Message request failed.", { MessageResult.Err(it) },
        errorFallsBackToInput = true,
    ) { MessageResult.Ok(parse(it)) }

    companion object {
        // Blank values and the literal "null" are treated as absent.
        private fun JSONObject.optValue(key: String): String? =
            optString(key).takeUnless { it.isBlank() || it == "null" }

        fun parseThread(json: JSONObject): MessageThread = MessageThread(
            id = json.getString("id"),
            subjectId = json.getString("subjectId"),
            partnerAccountId = json.getString("partnerAccountId"),
            displayLabel = json.optValue("displayLabel") ?: "Partner",
            unreadCount = json.optInt("unreadCount", 0),
            lastMessage = json.optJSONObject("lastMessage")?.let(::parseMessage),
        )

        fun parseMessage(json: JSONObject): MessageItem = MessageItem(
            id = json.getString("id"),
            threadId = json.getString("threadId"),
            senderAccountId = json.optValue("senderAccountId"),
            senderDisplayLabel = json.optValue("senderDisplayLabel"),
            senderIsSelf = json.optBoolean("senderIsSelf", false),
            body = json.optValue("body"),
            bodyRedactedAt = json.optValue("bodyRedactedAt"),
            createdAt = json.getString("createdAt"),
        )
    }
}
