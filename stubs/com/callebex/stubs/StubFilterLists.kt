/*
 * Stand-in for the API server's filter lists: a Vower's site (whitelist) requests with linked
 * partners' decisions, the Vower's personal blacklist, and adult-domain recommendations with their
 * developer review. The active blacklist and approved adult domains make up the block list the stub
 * DNS filter reads through [blockedDomains]; approved site requests through [whitelistedDomains].
 */
package com.callebex.stubs

import com.callebex.stubs.StubApiServer.ApiError
import com.callebex.stubs.StubApiServer.Request
import com.callebex.stubs.StubApiServer.Companion.array
import com.callebex.stubs.StubApiServer.Companion.ok
import com.callebex.stubs.StubApiServer.Response
import java.time.Instant
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

/** One server's lists, keyed by subject id; entries are kept in their JSON answer shape. */
private class FilterLists {
    val whitelist = HashMap<String, MutableList<JSONObject>>()
    val blacklist = HashMap<String, MutableList<JSONObject>>()
    val adultDomains = HashMap<String, MutableList<JSONObject>>()
}

private val filterListsByServer = WeakHashMap<StubApiServer, FilterLists>()

private val StubApiServer.filterLists: FilterLists
    get() = synchronized(filterListsByServer) { filterListsByServer.getOrPut(this) { FilterLists() } }

/**
 * Domains the DNS filter blocks for [subjectId] (every subject's personal blacklist when null):
 * active blacklist entries plus adult domains approved for blocking. A name is blocked when it
 * equals one of these or ends with "." + one of them.
 */
fun StubApiServer.blockedDomains(subjectId: String? = null): Set<String> = synchronized(this) {
    val personal = filterLists.blacklist.filterKeys { subjectId == null || it == subjectId }.values.flatten()
        .filter { it.getString("state") == "active" }
    val adult = filterLists.adultDomains.values.flatten().filter { it.getString("status") == "approved" }
    (personal + adult).map { it.getString("canonicalDomain") }.toSet()
}

/** Sites a linked partner approved for [subjectId] and the Vower has not removed. */
fun StubApiServer.whitelistedDomains(subjectId: String): Set<String> = synchronized(this) {
    filterLists.whitelist[subjectId].orEmpty()
        .filter { it.getString("state") == "approved" && it.isNull("deletedAt") }
        .map { it.getString("canonicalDomain") }.toSet()
}

/** The developers' review of a recommended adult domain (no app endpoint does this): [status] e.g. approved. */
fun StubApiServer.reviewAdultDomain(submissionId: String, status: String, note: String? = null) = synchronized(this) {
    val submission = filterLists.adultDomains.values.flatten().first { it.getString("id") == submissionId }
    val now = Instant.now().toString()
    submission.put("status", status).put("reviewedAt", now).put("reviewNote", note ?: JSONObject.NULL)
    submission.getJSONArray("events").put(event("toStatus", status, null, note, now))
}

private fun event(key: String, state: String, actorEmail: String?, note: String?, at: String): JSONObject =
    JSONObject().put(key, state).put("actorEmail", actorEmail ?: JSONObject.NULL).put("note", note ?: JSONObject.NULL)
        .put("createdAt", at)

/** "https://www.Example.org/path" -> "example.org"; refuses anything that is not a domain name. */
private fun canonicalDomain(raw: String): String {
    val host = raw.trim().lowercase().substringAfter("://").substringBefore('/').substringBefore('?')
        .substringBefore(':').trimEnd('.').removePrefix("www.")
    if (!Regex("[a-z0-9-]+(\\.[a-z0-9-]+)+").matches(host)) {
        throw ApiError(400, "Enter a domain such as example.org.", "invalid_domain")
    }
    return host
}

private fun Request.note(key: String): Any = json.optString(key).trim().ifBlank { null } ?: JSONObject.NULL

/** Endpoints of the stub API server for this part of the app (see [StubApiServer]). */
internal fun StubApiServer.installFilterLists() {
    val lists = filterLists

    /** The Vower [subjectId] itself; partners may read these lists but not change them. */
    fun vowerOf(req: Request, subjectId: String): StubApiServer.Account {
        val account = accountFor(req, subjectId)
        if (account.subjectId != subjectId) throw ApiError(403, "Only the Vower can change their own lists.", "forbidden")
        return account
    }

    fun find(list: List<JSONObject>?, id: String, what: String): JSONObject =
        list?.firstOrNull { it.getString("id") == id } ?: throw ApiError(404, "That $what no longer exists.", "not_found")

    route("GET", "/whitelist/subjects/([^/]+)/requests") { req ->
        accountFor(req, req.groups[0])
        ok(JSONObject().put("requests", array(lists.whitelist[req.groups[0]].orEmpty())))
    }
    route("POST", "/whitelist/subjects/([^/]+)/requests") { req ->
        val account = vowerOf(req, req.groups[0])
        val domain = canonicalDomain(req.json.optString("domain"))
        val entries = lists.whitelist.getOrPut(req.groups[0]) { mutableListOf() }
        if (entries.any { it.getString("canonicalDomain") == domain && it.isNull("deletedAt") && it.getString("state") != "denied" }) {
            throw ApiError(409, "You already asked for this site.", "duplicate")
        }
        val now = Instant.now().toString()
        val entry = JSONObject().put("id", newId("wl")).put("requestedDomain", req.json.optString("domain").trim())
            .put("canonicalDomain", domain).put("href", "https://$domain").put("state", "pending")
            .put("requestedAt", now).put("decidedAt", JSONObject.NULL).put("decisionNote", JSONObject.NULL)
            .put("deletedAt", JSONObject.NULL).put("events", JSONArray().put(event("toState", "pending", account.email, null, now)))
        entries += entry
        Response(201, JSONObject().put("request", entry))
    }
    route("DELETE", "/whitelist/subjects/([^/]+)/requests/([^/]+)") { req ->
        val account = vowerOf(req, req.groups[0])
        val entry = find(lists.whitelist[req.groups[0]], req.groups[1], "site request")
        val now = Instant.now().toString()
        entry.put("state", "denied").put("deletedAt", now)
        entry.getJSONArray("events").put(event("toState", "denied", account.email, "Removed by the Vower.", now))
        ok(JSONObject().put("request", entry))
    }
    route("POST", "/whitelist/subjects/([^/]+)/requests/([^/]+)/decision") { req ->
        val account = accountFor(req, req.groups[0])
        if (account.subjectId == req.groups[0]) {
            throw ApiError(403, "A linked partner decides on site requests, not the Vower.", "forbidden")
        }
        val state = req.json.optString("state")
        if (state != "approved" && state != "denied") throw ApiError(400, "Choose approve or deny.", "invalid_state")
        val entry = find(lists.whitelist[req.groups[0]], req.groups[1], "site request")
        if (!entry.isNull("deletedAt")) throw ApiError(409, "The Vower removed this site request.", "removed")
        val now = Instant.now().toString()
        entry.put("state", state).put("decidedAt", now).put("decisionNote", req.note("note"))
        entry.getJSONArray("events").put(event("toState", state, account.email, req.json.optString("note").ifBlank { null }, now))
        ok(JSONObject().put("request", entry))
    }

    route("GET", "/blacklist/subjects/([^/]+)/entries") { req ->
        accountFor(req, req.groups[0])
        ok(JSONObject().put("entries", array(lists.blacklist[req.groups[0]].orEmpty())))
    }
    route("POST", "/blacklist/subjects/([^/]+)/entries") { req ->
        val account = vowerOf(req, req.groups[0])
        val domain = canonicalDomain(req.json.optString("domain"))
        val entries = lists.blacklist.getOrPut(req.groups[0]) { mutableListOf() }
        if (entries.any { it.getString("canonicalDomain") == domain && it.getString("state") == "active" }) {
            throw ApiError(409, "This domain is already on your blacklist.", "duplicate")
        }
        val now = Instant.now().toString()
        val entry = JSONObject().put("id", newId("bl")).put("requestedDomain", req.json.optString("domain").trim())
            .put("canonicalDomain", domain).put("href", "https://$domain").put("state", "active")
            .put("note", req.note("note")).put("addedAt", now).put("removedAt", JSONObject.NULL)
            .put("removalNote", JSONObject.NULL).put("deletedAt", JSONObject.NULL)
            .put("events", JSONArray().put(event("toState", "active", account.email, req.json.optString("note").ifBlank { null }, now)))
        entries += entry
        Response(201, JSONObject().put("entry", entry))
    }
    route("DELETE", "/blacklist/subjects/([^/]+)/entries/([^/]+)") { req ->
        val account = vowerOf(req, req.groups[0])
        val entry = find(lists.blacklist[req.groups[0]], req.groups[1], "blacklist entry")
        val now = Instant.now().toString()
        entry.put("state", "removed").put("removedAt", now)
        entry.getJSONArray("events").put(event("toState", "removed", account.email, null, now))
        ok(JSONObject().put("entry", entry))
    }

    route("GET", "/adult-domains/subjects/([^/]+)/submissions") { req ->
        accountFor(req, req.groups[0])
        ok(JSONObject().put("submissions", array(lists.adultDomains[req.groups[0]].orEmpty())))
    }
    route("POST", "/adult-domains/subjects/([^/]+)/submissions") { req ->
        val account = vowerOf(req, req.groups[0])
        val domain = canonicalDomain(req.json.optString("domain"))
        val entries = lists.adultDomains.getOrPut(req.groups[0]) { mutableListOf() }
        if (entries.any { it.getString("canonicalDomain") == domain }) {
            throw ApiError(409, "You already recommended this domain.", "duplicate")
        }
        val now = Instant.now().toString()
        val submission = JSONObject().put("id", newId("ad")).put("requestedDomain", req.json.optString("domain").trim())
            .put("canonicalDomain", domain).put("reason", req.note("reason")).put("status", "submitted")
            .put("submittedAt", now).put("reviewedAt", JSONObject.NULL).put("reviewNote", JSONObject.NULL)
            .put("events", JSONArray().put(event("toStatus", "submitted", account.email, null, now)))
        entries += submission
        Response(201, JSONObject().put("submission", submission))
    }
}
