/*
 * Stand-in for the CalleBex API server (outside code that cannot be had here). An in-memory HTTP
 * server on loopback that does the real work of each endpoint the app calls: accounts with a
 * password check, sessions with expiry, partner links, devices and the modules below. Tests and the
 * README's start command run it and point the app at it through Store.baseUrl.
 */
package com.callebex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubApiServer : AutoCloseable {
    class Request(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: ByteArray,
        val groups: List<String>,
    ) {
        val json: JSONObject by lazy {
            body.toString(Charsets.UTF_8).takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
        }
        val bearer: String? get() = headers["authorization"]?.removePrefix("Bearer ")?.trim()
    }

    class Response(val code: Int, val body: JSONObject)

    /** Thrown by a handler to answer with [code] and `{error, message}`. */
    class ApiError(val code: Int, override val message: String, val error: String = "error") : Exception(message)

    class Account(
        val id: String,
        val email: String,
        val passwordHash: String,
        val subjectId: String,
        var displayName: String,
    )

    class Session(val token: String, val accountId: String, var expiresAt: Instant)

    /** A linked partner: [partnerAccountId] watches the Vower [subjectId]. */
    class Link(val id: String, val subjectId: String, val partnerAccountId: String, val createdAt: Instant)

    class Device(
        val id: String,
        val subjectId: String,
        val publicKeySpki: String,
        var label: String,
        val enrolledAt: Instant,
    ) {
        var lastSeq = 0L
        var lastHeartbeatAt: Instant? = null
        var retiredAt: Instant? = null
        val data = JSONObject()
    }

    private class Route(val method: String, val pattern: Regex, val handler: (Request) -> Response)

    private val routes = mutableListOf<Route>()
    val accounts = LinkedHashMap<String, Account>()
    val sessions = HashMap<String, Session>()
    val links = mutableListOf<Link>()
    val devices = LinkedHashMap<String, Device>()
    /** Subjects whose subscription is paid; only a test's own call adds one. */
    val entitledSubjects = HashSet<String>()
    var sessionLifetime: Duration = Duration.ofHours(12)
    private var server: HttpServer? = null

    init {
        installAuth()
        installDevices()
        installToday()
        installMessages()
        installPartners()
        installSettings()
        installFilterLists()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(port: Int = 0): StubApiServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return this
    }

    override fun close() {
        server?.stop(0)
        server = null
    }

    fun route(method: String, pattern: String, handler: (Request) -> Response) {
        routes += Route(method, Regex(pattern), handler)
    }

    fun newId(prefix: String): String = "$prefix-" + UUID.randomUUID().toString().take(8)

    fun accountOf(request: Request): Account {
        val session = request.bearer?.let { sessions[it] } ?: throw ApiError(401, "Sign in to continue.", "unauthorized")
        if (!session.expiresAt.isAfter(Instant.now())) {
            throw ApiError(401, "Your session expired. Sign in again.", "session_expired")
        }
        return accounts.getValue(session.accountId)
    }

    /** The account behind the request, which must own [subjectId] or be one of its linked partners. */
    fun accountFor(request: Request, subjectId: String): Account {
        val account = accountOf(request)
        if (account.subjectId != subjectId && !isLinkedPartner(account.id, subjectId)) {
            throw ApiError(403, "account is not the requested subject", "forbidden")
        }
        return account
    }

    fun isLinkedPartner(accountId: String, subjectId: String): Boolean =
        links.any { it.partnerAccountId == accountId && it.subjectId == subjectId }

    fun accountBySubject(subjectId: String): Account? = accounts.values.firstOrNull { it.subjectId == subjectId }

    /** Test and start-up helper: an account with a password. */
    fun createAccount(email: String, password: String, displayName: String): Account = synchronized(this) {
        if (accounts.values.any { it.email.equals(email, ignoreCase = true) }) {
            throw ApiError(409, "An account with this email already exists.", "email_taken")
        }
        val account = Account(newId("acct"), email.trim(), hash(password), newId("subj"), displayName)
        accounts[account.id] = account
        account
    }

    /** Links [partner] as a partner of the Vower [subjectId] (what an accepted invite does). */
    fun link(subjectId: String, partner: Account): Link = synchronized(this) {
        links.firstOrNull { it.subjectId == subjectId && it.partnerAccountId == partner.id }
            ?: Link(newId("link"), subjectId, partner.id, Instant.now()).also { links += it }
    }

    /** Test helper: marks [subjectId] paid. */
    fun entitle(subjectId: String) = synchronized(this) { entitledSubjects += subjectId }

    /** Test helper: lets every session of [email] expire now. */
    fun expireSessions(email: String) = synchronized(this) {
        val ids = accounts.values.filter { it.email == email }.map { it.id }
        sessions.values.filter { it.accountId in ids }.forEach { it.expiresAt = Instant.now().minusSeconds(1) }
    }

    private fun installAuth() {
        route("POST", "/auth/signup") { req ->
            val email = req.json.optString("email").trim()
            val password = req.json.optString("password")
            if (!email.contains('@')) throw ApiError(400, "Enter a valid email address.", "invalid_email")
            if (password.length < 8) throw ApiError(400, "Choose a password of at least 8 characters.", "weak_password")
            val name = req.json.optString("displayName").ifBlank { email.substringBefore('@') }
            Response(201, JSONObject().put("accountId", createAccount(email, password, name).id))
        }
        route("POST", "/auth/login") { req ->
            val email = req.json.optString("email").trim()
            val account = accounts.values.firstOrNull { it.email.equals(email, ignoreCase = true) }
            if (account == null || account.passwordHash != hash(req.json.optString("password"))) {
                throw ApiError(401, "Email or password is incorrect.", "invalid_credentials")
            }
            val session = Session(newId("sess") + UUID.randomUUID(), account.id, Instant.now().plus(sessionLifetime))
            sessions[session.token] = session
            Response(200, JSONObject().put("token", session.token).put("expiresAt", session.expiresAt.toString()))
        }
        route("POST", "/auth/logout") { req ->
            req.bearer?.let { sessions.remove(it) }
            Response(200, JSONObject())
        }
        route("GET", "/accounts/me") { req ->
            val account = accountOf(req)
            val partnerLink = links.firstOrNull { it.subjectId == account.subjectId && it.partnerAccountId != account.id }
            val partner = partnerLink?.let { accounts[it.partnerAccountId] }
            Response(200, JSONObject()
                .put("account", JSONObject()
                    .put("id", account.id)
                    .put("email", account.email)
                    .put("subjectId", account.subjectId)
                    .put("subjectDisplayName", account.displayName)
                    .put("subjectUsername", account.email.substringBefore('@'))
                    .put("subjectDisplayLabel", "${account.displayName} (${account.email.substringBefore('@')})")
                    .put("partnerId", partner?.id ?: JSONObject.NULL)
                    .put("partnerDisplayName", partner?.displayName ?: JSONObject.NULL))
                .put("loginMethods", JSONObject().put("password", true)))
        }
    }

    private fun handle(exchange: HttpExchange) {
        val response = try {
            val path = exchange.requestURI.rawPath
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val body = exchange.requestBody.readBytes()
            synchronized(this) {
                val route = routes.firstOrNull { it.method == exchange.requestMethod && it.pattern.matches(path) }
                    ?: throw ApiError(404, "Not found: ${exchange.requestMethod} $path", "not_found")
                val groups = route.pattern.matchEntire(path)!!.groupValues.drop(1)
                route.handler(Request(exchange.requestMethod, path, query, headers, body, groups))
            }
        } catch (error: ApiError) {
            Response(error.code, JSONObject().put("error", error.error).put("message", error.message))
        } catch (error: Exception) {
            Response(500, JSONObject().put("error", "internal").put("message", error.toString()))
        }
        val bytes = response.body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(response.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        fun hash(password: String): String =
            MessageDigest.getInstance("SHA-256").digest(("callebex-stub:" + password).toByteArray())
                .joinToString("") { "%02x".format(it) }

        fun ok(json: JSONObject = JSONObject()) = Response(200, json)

        fun array(items: Iterable<JSONObject>): JSONArray = JSONArray().apply { items.forEach { put(it) } }
    }
}
