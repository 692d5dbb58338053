// Stand-in for part of the CalleBex API server (outside code): a module of StubApiServer.
package com.callebex.stubs

import com.callebex.stubs.StubApiServer.ApiError
import com.callebex.stubs.StubApiServer.Companion.array
import com.callebex.stubs.StubApiServer.Companion.ok
import com.callebex.stubs.StubApiServer.Response
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Every this many accepted beats, a device's answer carries a DNS canary to resolve. */
private const val CANARY_EVERY_BEATS = 3
private val OFFLINE_AFTER: Duration = Duration.ofMinutes(2)
private const val CANARY_ZONE = "canary.dnsfilter.example"
/** The address the DNS filter answers through, which a protected phone's beats should report. */
private const val FILTER_DNS_ADDRESS = "203.0.113.53"

/**
 * Endpoints of the stub API server for enrollment, heartbeats and push tokens (see [StubApiServer]).
 * A device's beats, alerts and canaries live in its `data`: `lastHeartbeat` (the last accepted
 * body), `acceptedBeats`, `alerts` (SubjectAlert shape), `canaries`,
 * `pushTokens`, and its enrollment facts (`platform`, `os`, `attestationStatus`).
 */
internal fun StubApiServer.installDevices() {
    class Challenge(val accountId: String, val expiresAt: Instant)
    val challenges = HashMap<String, Challenge>()
    val random = SecureRandom()
    fun text(json: JSONObject, key: String): String? = json.optString(key).takeUnless { it.isBlank() || it == "null" }
    fun strings(array: JSONArray?): List<String> = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }

    route("POST", "/enrollments/challenge") { req ->
        val account = accountOf(req)
        val challenge = Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes))
        val expiresAt = Instant.now().plus(Duration.ofMinutes(10))
        challenges[challenge] = Challenge(account.id, expiresAt)
        ok(JSONObject().put("challenge", challenge).put("expiresAt", expiresAt.toString()))
    }

    route("POST", "/enrollments") { req ->
        val account = accountOf(req)
        val challenge = challenges.remove(req.json.optString("challenge"))
        if (challenge == null || challenge.accountId != account.id || challenge.expiresAt.isBefore(Instant.now())) {
            throw ApiError(400, "nonce: the enrollment challenge is unknown or expired", "bad_challenge")
        }
        val spki = req.json.optString("publicKey")
        val publicKey = runCatching { KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(spki))) }
            .getOrElse { throw ApiError(400, "The device public key is not a valid EC key.", "bad_public_key") }
        val chain = strings(req.json.optJSONArray("certChain")).map {
            CertificateFactory.getInstance("X.509").generateCertificate(Base64.getDecoder().decode(it).inputStream()) as X509Certificate
        }
        // A chain must be the device key's own, each certificate signed by the next, the leaf
        // bound to the challenge this account was given.
        if (chain.isNotEmpty()) {
            val linked = chain.zipWithNext().all { (cert, issuer) -> runCatching { cert.verify(issuer.publicKey) }.isSuccess }
            val bound = StubAndroidKeyStore.attestationChallenge(chain.first())
                ?.contentEquals(Base64.getDecoder().decode(req.json.optString("challenge"))) == true
            if (!chain.first().publicKey.encoded.contentEquals(publicKey.encoded) || !linked || !bound) {
                throw ApiError(400, "The attestation chain does not match this device key and challenge.", "bad_attestation")
            }
        }
        val device = StubApiServer.Device(newId("dev"), account.subjectId, spki, text(req.json, "label") ?: "Android phone", Instant.now())
        device.data.put("platform", text(req.json, "platform") ?: "android")
            .put("os", text(req.json, "os") ?: JSONObject.NULL)
            .put("appVersion", text(req.json, "appVersion") ?: JSONObject.NULL)
            .put("attestationStatus", if (chain.isEmpty()) "not_provided" else "challenge_verified")
        devices[device.id] = device
        Response(201, JSONObject().put("deviceId", device.id).put("subjectId", device.subjectId)
            .put("enrolledAt", device.enrolledAt.toString()))
    }

    route("POST", "/heartbeats") { req ->
        val device = devices[req.json.optString("deviceId")] ?: throw ApiError(404, "This device is not enrolled.", "unknown_device")
        if (device.retiredAt != null) throw ApiError(410, "This device was retired.", "device_retired")
        val verified = runCatching {
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(device.publicKeySpki)))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(req.body)
                verify(Base64.getDecoder().decode(req.headers["x-signature"].orEmpty()))
            }
        }.getOrDefault(false)
        if (!verified) throw ApiError(401, "The heartbeat signature does not match the enrolled device key.", "bad_signature")
        val now = Instant.now()
        val seq = req.json.optLong("seq")
        if (seq <= device.lastSeq) throw ApiError(409, "Sequence $seq is not after ${device.lastSeq}.", "stale_seq")
        device.lastSeq = seq
        device.lastHeartbeatAt = now
        val previous = device.data.optJSONObject("lastHeartbeat")
        device.data.put("lastHeartbeat", req.json)
        val alerts = device.data.optJSONArray("alerts") ?: JSONArray().also { device.data.put("alerts", it) }
        val flags = strings(req.json.optJSONArray("flags"))
        val proxies = strings(req.json.optJSONArray("proxyPackages"))
        // A flag not on the previous beat raises a tamper alert; open alerts whose flags are all
        // gone are resolved.
        val newFlags = flags - strings(previous?.optJSONArray("flags")).toSet()
        for (i in 0 until alerts.length()) {
            val alert = alerts.getJSONObject(i)
            // A beat ends an offline alert too.
            if (alert.isNull("resolvedAt") && strings(alert.optJSONArray("tamperFlags")).none { it in flags }) {
                alert.put("resolvedAt", now.toString())
            }
        }
        if (newFlags.isNotEmpty()) {
            alerts.put(JSONObject().put("id", newId("alert")).put("deviceId", device.id).put("deviceLabel", device.label)
                .put("kind", "tamper").put("severity", "high").put("cause", "Tamper flags: " + newFlags.joinToString(", "))
                .put("paged", true).put("raisedAt", now.toString()).put("resolvedAt", JSONObject.NULL)
                .put("offlineStartedAt", JSONObject.NULL).put("tamperFlags", JSONArray(newFlags))
                .put("proxyPackages", JSONArray(proxies)).put("timezone", "UTC"))
        }
        val accepted = device.data.optInt("acceptedBeats") + 1
        device.data.put("acceptedBeats", accepted)
        val body = JSONObject().put("accepted", true).put("seq", seq)
        if (accepted % CANARY_EVERY_BEATS == 0) {
            val nonce = newId("n").substringAfter('-')
            val canary = JSONObject().put("name", "$nonce.${device.id}.$CANARY_ZONE").put("nonce", nonce).put("deadlineSeconds", 60)
            device.data.append("canaries", JSONObject(canary.toString()).put("issuedAt", now.toString()))
            body.put("canary", canary)
        }
        ok(body)
    }

    route("POST", "/push-tokens") { req ->
        val account = accountOf(req)
        val device = devices[req.json.optString("deviceId")] ?: throw ApiError(404, "This device is not enrolled.", "unknown_device")
        if (device.subjectId != account.subjectId) throw ApiError(403, "account is not the requested subject", "forbidden")
        val token = text(req.json, "token") ?: throw ApiError(400, "A push token is required.", "missing_token")
        val tokens = device.data.optJSONObject("pushTokens") ?: JSONObject().also { device.data.put("pushTokens", it) }
        val id = tokens.optString(token).ifBlank { newId("push").also { tokens.put(token, it) } }
        Response(201, JSONObject().put("pushTokenId", id))
    }

    fun header(subjectId: String) = JSONObject().put("subjectId", subjectId)
        .put("displayName", accountBySubject(subjectId)?.displayName ?: "")
        .put("generatedAt", Instant.now().toString())

    // A phone that stopped beating without a shutdown beacon raises an offline alert, once.
    fun raiseOfflineAlerts(subjectId: String, now: Instant) = devices.values.filter { d ->
        d.subjectId == subjectId && d.retiredAt == null && d.lastHeartbeatAt?.isBefore(now.minus(OFFLINE_AFTER)) == true &&
            d.data.optJSONObject("lastHeartbeat")?.optBoolean("shuttingDown") != true
    }.forEach { d ->
        val alerts = d.data.getJSONArray("alerts")
        if ((0 until alerts.length()).none { alerts.getJSONObject(it).let { a -> a.isNull("resolvedAt") && a.getString("kind") == "offline" } }) {
            alerts.put(JSONObject().put("id", newId("alert")).put("deviceId", d.id).put("deviceLabel", d.label)
                .put("kind", "offline").put("severity", "high").put("cause", "No heartbeat since ${d.lastHeartbeatAt}")
                .put("paged", true).put("raisedAt", now.toString()).put("resolvedAt", JSONObject.NULL)
                .put("offlineStartedAt", d.lastHeartbeatAt.toString()).put("tamperFlags", JSONArray())
                .put("proxyPackages", JSONArray()).put("timezone", "UTC"))
        }
    }

    route("GET", "/subjects/([^/]+)/alerts") { req ->
        val sid = req.groups[0]
        accountFor(req, sid)
        raiseOfflineAlerts(sid, Instant.now())
        val alerts = devices.values.filter { it.subjectId == sid }
            .flatMap { d -> d.data.optJSONArray("alerts")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty() }
            .sortedByDescending { it.getString("raisedAt") }
        ok(header(sid).put("alerts", array(alerts)))
    }

    route("GET", "/subjects/([^/]+)/protection") { req ->
        val sid = req.groups[0]
        accountFor(req, sid)
        val now = Instant.now()
        raiseOfflineAlerts(sid, now)
        val list = devices.values.filter { it.subjectId == sid }.map { d ->
            val beat = d.data.optJSONObject("lastHeartbeat")
            val telemetry = beat?.optJSONObject("setupTelemetry")
            val setup = JSONObject()
            for (key in listOf("alwaysOnVpn", "batteryOptimizationExempt", "notificationPermission", "deviceAdminActive")) {
                setup.put(key, when { telemetry == null || telemetry.isNull(key) -> "unknown"; telemetry.getBoolean(key) -> "on"; else -> "off" })
            }
            val open = d.data.optJSONArray("alerts")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
                .filter { it.isNull("resolvedAt") }
            val canaries = d.data.optJSONArray("canaries")
            val dnsServer = beat?.let { text(it, "dnsServer") }
            JSONObject().put("deviceId", d.id).put("label", d.label).put("platform", d.data.optString("platform"))
                .put("tier", "standard")
                .put("status", when {
                    d.retiredAt != null -> "retired"
                    d.lastHeartbeatAt == null -> "awaiting_first_heartbeat"
                    beat?.optBoolean("shuttingDown") == true -> "shut_down"
                    d.lastHeartbeatAt!!.isAfter(now.minus(OFFLINE_AFTER)) -> "online"
                    else -> "offline"
                })
                .put("lastHeartbeatAt", beat?.opt("sentAt") ?: JSONObject.NULL)
                .put("heartbeatReceivedAt", d.lastHeartbeatAt?.toString() ?: JSONObject.NULL)
                .put("lastDnsServer", dnsServer ?: JSONObject.NULL).put("expectedDnsServer", FILTER_DNS_ADDRESS)
                .put("dnsMatchesFilter", if (beat == null) JSONObject.NULL else dnsServer == FILTER_DNS_ADDRESS)
                .put("lastTunnelUp", beat?.takeIf { it.has("tunnelUp") }?.getBoolean("tunnelUp") ?: JSONObject.NULL)
                .put("lastBattery", beat?.opt("battery") ?: JSONObject.NULL)
                .put("attestationStatus", d.data.optString("attestationStatus"))
                .put("canaryVerdict", if (canaries == null) "none_issued" else "issued")
                .put("latestTamperFlags", beat?.optJSONArray("flags") ?: JSONArray())
                .put("latestProxyPackages", beat?.optJSONArray("proxyPackages") ?: JSONArray())
                .put("appVersion", d.data.opt("appVersion") ?: JSONObject.NULL).put("os", d.data.opt("os") ?: JSONObject.NULL)
                .put("setupStates", setup)
                .put("warnings", array(open.map { a ->
                    JSONObject().put("id", a.get("id")).put("kind", a.get("kind")).put("severity", a.get("severity"))
                        .put("cause", a.opt("cause")).put("raisedAt", a.get("raisedAt"))
                        .put("tamperFlags", a.get("tamperFlags")).put("proxyPackages", a.get("proxyPackages"))
                }))
        }
        ok(header(sid).put("devices", array(list)))
    }
}
