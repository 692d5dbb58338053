// Stand-in for part of the CalleBex API server (outside code): a module of StubApiServer.
package com.callebex.stubs

import com.callebex.stubs.StubApiServer.ApiError
import com.callebex.stubs.StubApiServer.Request
import java.time.Instant
import org.json.JSONObject

/**
 * Endpoints of the stub API server for partner messages (see [StubApiServer]): one thread per Vower
 * subject and linked partner account, its messages, and each account's read position in it.
 */
internal fun StubApiServer.installMessages() {
    class Conversation(val id: String, val subjectId: String, val partnerAccountId: String)
    class Message(
        val seq: Long,
        val id: String,
        val threadId: String,
        val senderAccountId: String,
        val body: String,
        val createdAt: Instant,
    )
    val threads = LinkedHashMap<Pair<String, String>, Conversation>()
    val messages = mutableListOf<Message>()
    /** (threadId, accountId) -> seq of the last message that account has read. */
    val readUpTo = HashMap<Pair<String, String>, Long>()
    var seq = 0L

    fun label(account: StubApiServer.Account) = "${account.displayName} (${account.email.substringBefore('@')})"

    // Threads exist for every current link; a removed link closes its thread.
    fun threadsOf(account: StubApiServer.Account): List<Conversation> =
        links.filter { it.subjectId == account.subjectId || it.partnerAccountId == account.id }.map { link ->
            threads.getOrPut(link.subjectId to link.partnerAccountId) {
                Conversation(newId("thread"), link.subjectId, link.partnerAccountId)
            }
        }.distinctBy { it.id }

    fun threadFor(req: Request): Pair<StubApiServer.Account, Conversation> {
        val account = accountOf(req)
        val thread = threadsOf(account).firstOrNull { it.id == req.groups[0] }
            ?: throw ApiError(404, "This conversation is not available.", "thread_not_found")
        return account to thread
    }

    fun unread(thread: Conversation, account: StubApiServer.Account): Int {
        val read = readUpTo[thread.id to account.id] ?: 0L
        return messages.count { it.threadId == thread.id && it.senderAccountId != account.id && it.seq > read }
    }

    fun json(message: Message, viewer: StubApiServer.Account): JSONObject {
        val sender = accounts[message.senderAccountId]
        return JSONObject()
            .put("id", message.id)
            .put("threadId", message.threadId)
            .put("senderAccountId", message.senderAccountId)
            .put("senderDisplayLabel", sender?.let(::label) ?: JSONObject.NULL)
            .put("senderIsSelf", message.senderAccountId == viewer.id)
            .put("body", message.body)
            // Redaction is moderation work outside the app; this stand-in never redacts.
            .put("bodyRedactedAt", JSONObject.NULL)
            .put("createdAt", message.createdAt.toString())
    }

    route("GET", "/messages/threads") { req ->
        val account = accountOf(req)
        StubApiServer.ok(JSONObject().put("threads", StubApiServer.array(threadsOf(account).map { thread ->
            // The other side: the partner for the Vower, the Vower for the partner.
            val other = if (thread.subjectId == account.subjectId) accounts[thread.partnerAccountId]
                else accountBySubject(thread.subjectId)
            JSONObject()
                .put("id", thread.id)
                .put("subjectId", thread.subjectId)
                .put("partnerAccountId", thread.partnerAccountId)
                .put("displayLabel", other?.let(::label) ?: JSONObject.NULL)
                .put("unreadCount", unread(thread, account))
                .put("lastMessage", messages.lastOrNull { it.threadId == thread.id }?.let { json(it, account) } ?: JSONObject.NULL)
        })))
    }

    route("GET", "/messages/threads/([^/]+)/messages") { req ->
        val (account, thread) = threadFor(req)
        val limit = req.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 50
        val items = messages.filter { it.threadId == thread.id }.takeLast(limit)
        StubApiServer.ok(JSONObject()
            .put("messages", StubApiServer.array(items.map { json(it, account) }))
            .put("unreadCount", unread(thread, account)))
    }

    route("POST", "/messages/threads/([^/]+)/messages") { req ->
        val (account, thread) = threadFor(req)
        val body = req.json.optString("body").trim()
        if (body.isBlank()) throw ApiError(400, "Enter a message before sending.", "empty_body")
        if (body.length > 5000) throw ApiError(400, "Message must be 5000 characters or fewer.", "body_too_long")
        val message = Message(++seq, newId("msg"), thread.id, account.id, body, Instant.now())
        messages += message
        readUpTo[thread.id to account.id] = message.seq
        // Devices of the other side's subject would get a push.
        val recipientSubject = if (thread.subjectId == account.subjectId) accounts[thread.partnerAccountId]?.subjectId
            else thread.subjectId
        val notified = devices.values.count { it.subjectId == recipientSubject && it.retiredAt == null }
        StubApiServer.ok(JSONObject().put("message", json(message, account)).put("notified", notified))
    }

    route("POST", "/messages/threads/([^/]+)/read") { req ->
        val (account, thread) = threadFor(req)
        readUpTo[thread.id to account.id] = messages.lastOrNull { it.threadId == thread.id }?.seq ?: 0L
        StubApiServer.ok(JSONObject().put("read", true))
    }
}
