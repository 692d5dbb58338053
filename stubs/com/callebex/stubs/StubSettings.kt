// Stand-in for part of the CalleBex API server (outside code): a module of StubApiServer.
package com.callebex.stubs

import com.callebex.stubs.StubApiServer.ApiError
import com.callebex.stubs.StubApiServer.Companion.array
import com.callebex.stubs.StubApiServer.Companion.ok
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Endpoints of the stub API server for the Settings screens (see [StubApiServer]): name change,
 * password reset, the account's devices and their retirement, delayed account deletion,
 * notification preferences, planned offline windows and home-router protection.
 */
internal fun StubApiServer.installSettings() {
    val passwordResetTokens = HashMap<String, String>() // token -> account id
    val notificationPreferences = HashMap<String, JSONObject>() // account id -> preferences
    val deletions = HashMap<String, JSONObject>() // account id -> schedule
    val offlineWindows = mutableListOf<JSONObject>()
    val homeNetworks = LinkedHashMap<String, JSONObject>()
    val recoveryWindow = Duration.ofDays(30)

    fun partnerCount(subjectId: String) = links.count { it.subjectId == subjectId }
    fun ownDevice(req: StubApiServer.Request): StubApiServer.Device {
        val account = accountOf(req)
        val device = devices[req.groups[0]] ?: throw ApiError(404, "This device is not enrolled.", "not_found")
        if (device.subjectId != account.subjectId) throw ApiError(403, "account is not the requested subject", "forbidden")
        return device
    }
    fun deviceJson(d: StubApiServer.Device) = JSONObject()
        .put("deviceId", d.id).put("label", d.label).put("enrolledAt", d.enrolledAt.toString())
        .put("lastHeartbeatAt", d.lastHeartbeatAt?.toString() ?: JSONObject.NULL)
        .put("retiredAt", d.retiredAt?.toString() ?: JSONObject.NULL)

    route("PUT", "/accounts/me/display-name") { req ->
        val account = accountOf(req)
        val name = req.json.optString("displayName").trim()
        if (name.isEmpty() || name.length > 60) throw ApiError(400, "Enter a name of 1 to 60 characters.", "invalid_name")
        account.displayName = name
        ok(JSONObject().put("displayName", name))
    }
    route("POST", "/auth/password-reset") { req ->
        // Answers the same whether or not the email has an account, so it reveals none.
        val email = req.json.optString("email").trim()
        if (!email.contains('@')) throw ApiError(400, "Enter a valid email address.", "invalid_email")
        accounts.values.firstOrNull { it.email.equals(email, ignoreCase = true) }?.let {
            passwordResetTokens[UUID.randomUUID().toString()] = it.id
        }
        ok(JSONObject().put("sent", true))
    }
    route("GET", "/accounts/me/devices") { req ->
        val account = accountOf(req)
        ok(JSONObject().put("devices", array(devices.values.filter { it.subjectId == account.subjectId }.map(::deviceJson))))
    }
    route("PUT", "/devices/([^/]+)/label") { req ->
        val device = ownDevice(req)
        val label = req.json.optString("label").trim()
        if (label.isEmpty() || label.length > 80) throw ApiError(400, "Enter a device name of 1 to 80 characters.", "invalid_label")
        device.label = label
        ok(JSONObject().put("device", deviceJson(device)))
    }
    route("POST", "/devices/([^/]+)/retire") { req ->
        val device = ownDevice(req)
        if (device.retiredAt != null) throw ApiError(409, "This device is already retired.", "already_retired")
        device.retiredAt = Instant.now()
        ok(JSONObject().put("ok", true).put("deviceId", device.id).put("retiredAt", device.retiredAt.toString())
            .put("notified", partnerCount(device.subjectId)))
    }
    route("POST", "/accounts/me/deletion") { req ->
        val account = accountOf(req)
        // Scheduling again answers the schedule already running.
        val schedule = deletions.getOrPut(account.id) {
            val now = Instant.now()
            JSONObject().put("ok", true).put("deletionScheduledAt", now.toString())
                .put("recoveryExpiresAt", now.plus(recoveryWindow).toString())
                .put("notified", partnerCount(account.subjectId))
                .put("reason", req.json.optString("reason"))
        }
        ok(schedule)
    }
    route("DELETE", "/accounts/me/deletion") { req ->
        val account = accountOf(req)
        deletions.remove(account.id) ?: throw ApiError(404, "No account deletion is scheduled.", "not_found")
        ok(JSONObject().put("ok", true))
    }

    route("GET", "/notifications/preferences") { req ->
        val account = accountOf(req)
        val preferences = notificationPreferences[account.id]
            ?: JSONObject().put("fcm", true).put("webpush", true).put("email", true)
        ok(JSONObject().put("preferences", preferences))
    }
    route("PUT", "/notifications/preferences") { req ->
        val account = accountOf(req)
        val preferences = JSONObject()
        for (key in listOf("fcm", "webpush", "email")) {
            if (req.json.opt(key) !is Boolean) throw ApiError(400, "Send $key as true or false.", "invalid_preferences")
            preferences.put(key, req.json.getBoolean(key))
        }
        notificationPreferences[account.id] = preferences
        ok(JSONObject().put("preferences", preferences))
    }

    // Planned offline windows: the Vower writes them; the Vower and linked partners read them.
    route("GET", "/offline-windows/subjects/([^/]+)") { req ->
        val subjectId = req.groups[0]
        accountFor(req, subjectId)
        ok(JSONObject().put("windows", array(offlineWindows.filter { it.getString("subjectId") == subjectId }
            .sortedBy { it.getString("startAt") })))
    }
    route("POST", "/offline-windows/subjects/([^/]+)") { req ->
        val subjectId = req.groups[0]
        if (accountOf(req).subjectId != subjectId) throw ApiError(403, "account is not the requested subject", "forbidden")
        val start = runCatching { Instant.parse(req.json.optString("startAt")) }.getOrNull()
        val end = runCatching { Instant.parse(req.json.optString("endAt")) }.getOrNull()
        if (start == null || end == null) throw ApiError(400, "Enter the start and end as dates and times.", "invalid_window")
        if (!end.isAfter(start)) throw ApiError(400, "The window must end after it starts.", "invalid_window")
        val window = JSONObject().put("id", newId("offline")).put("subjectId", subjectId)
            .put("startAt", start.toString()).put("endAt", end.toString())
            .put("timezone", req.json.optString("timezone").ifBlank { "UTC" })
            .put("note", req.json.optString("note").trim().take(200)).put("canceledAt", JSONObject.NULL)
            .put("createdAt", Instant.now().toString())
        offlineWindows += window
        ok(JSONObject().put("window", window))
    }
    route("POST", "/offline-windows/([^/]+)/cancel") { req ->
        val window = offlineWindows.firstOrNull { it.getString("id") == req.groups[0] }
            ?: throw ApiError(404, "This offline window does not exist.", "not_found")
        if (accountOf(req).subjectId != window.getString("subjectId")) {
            throw ApiError(403, "account is not the requested subject", "forbidden")
        }
        if (!window.isNull("canceledAt")) throw ApiError(409, "This offline window is already canceled.", "already_canceled")
        window.put("canceledAt", Instant.now().toString())
        ok(JSONObject().put("window", window))
    }

    // Home-router protection.
    fun ownNetwork(req: StubApiServer.Request): JSONObject {
        val network = homeNetworks[req.groups[0]] ?: throw ApiError(404, "This home network does not exist.", "not_found")
        if (accountOf(req).subjectId != network.getString("subjectId")) {
            throw ApiError(403, "account is not the requested subject", "forbidden")
        }
        return network
    }
    route("GET", "/router/subjects/([^/]+)/home-networks") { req ->
        val subjectId = req.groups[0]
        accountFor(req, subjectId)
        ok(JSONObject().put("homeNetworks", array(homeNetworks.values.filter { it.getString("subjectId") == subjectId })))
    }
    route("POST", "/router/subjects/([^/]+)/home-networks") { req ->
        val subjectId = req.groups[0]
        if (accountOf(req).subjectId != subjectId) throw ApiError(403, "account is not the requested subject", "forbidden")
        val setupMode = req.json.optString("setupMode").ifBlank { "existing_router_manual" }
        if (setupMode != "existing_router_manual") {
            throw ApiError(400, "Only existing-router setup is available.", "unsupported_setup_mode")
        }
        val now = Instant.now().toString()
        val id = newId("hn")
        val clientId = newId("agh")
        val dohUrl = "https://dns.dnsfilter.example/dns-query/$clientId"
        val network = JSONObject()
            .put("homeNetworkId", id).put("subjectId", subjectId)
            .put("label", req.json.optString("label").trim().ifBlank { "Home router" })
            .put("setupMode", setupMode)
            .put("routerModel", req.json.optString("routerModel").trim().ifBlank { null } ?: JSONObject.NULL)
            .put("lifecycleStatus", "active").put("custodyStatus", "not_requested")
            .put("filterConfigurationStatus", "not_configured").put("createdAt", now).put("updatedAt", now)
            .put("currentAghClient", JSONObject().put("id", newId("client")).put("clientId", clientId)
                .put("label", "$subjectId home router").put("state", "pending").put("createdAt", now))
            .put("policyScope", JSONObject().put("type", "subject").put("subjectId", subjectId)
                .put("whitelist", "subject").put("blacklist", "subject").put("multiVowerHomes", "not_supported"))
            .put("coverageBoundary", JSONObject().put("type", "home_lan")
                .put("copy", "Covers devices on this home network only. Phone protection still covers this phone everywhere."))
            .put("custody", JSONObject().put("status", "not_requested")
                .put("copy", "Ask a partner or trusted person to hold the router admin password.").put("needsAttention", true)
                .put("partnerDisplayName", JSONObject.NULL).put("trustedPersonName", JSONObject.NULL)
                .put("confirmedAt", JSONObject.NULL).put("expiresAt", JSONObject.NULL).put("updatedAt", now))
            .put("filtering", JSONObject().put("status", "not_configured")
                .put("copy", "The router does not use the filter yet.").put("dohUrl", dohUrl)
                .put("fallbackDns", JSONArray().put("203.0.113.53"))
                .put("setupInstructions", JSONArray()
                    .put("Open your router's admin page and find its DNS or DNS-over-HTTPS settings.")
                    .put("Set the DNS-over-HTTPS server to $dohUrl.")
                    .put("Where the router only takes plain DNS, set 203.0.113.53 as the only DNS server.")
                    .put("Save, then hand the router admin password to your custodian.")))
        homeNetworks[id] = network
        ok(JSONObject().put("homeNetwork", network).put("setupToken", UUID.randomUUID().toString())
            .put("setupTokenExpiresAt", Instant.now().plus(Duration.ofHours(24)).toString()))
    }
    route("POST", "/router/home-networks/([^/]+)/custody/request") { req ->
        val network = ownNetwork(req)
        val subjectId = network.getString("subjectId")
        val custody = network.getJSONObject("custody")
        val now = Instant.now().toString()
        when (req.json.optString("custodianType")) {
            "linked_partner" -> {
                val partner = links.firstOrNull { it.subjectId == subjectId }?.let { accounts[it.partnerAccountId] }
                    ?: throw ApiError(409, "Link a partner before asking them to hold the router password.", "no_partner")
                custody.put("partnerDisplayName", partner.displayName).put("trustedPersonName", JSONObject.NULL)
                    .put("copy", "Waiting for ${partner.displayName} to confirm they hold the router admin password.")
            }
            "trusted_person" -> {
                val name = req.json.optString("trustedPersonName").trim()
                if (name.isEmpty()) throw ApiError(400, "Enter the trusted person's name.", "invalid_custodian")
                custody.put("trustedPersonName", name).put("partnerDisplayName", JSONObject.NULL)
                    .put("copy", "Waiting for $name to confirm they hold the router admin password.")
            }
            else -> throw ApiError(400, "Choose a linked partner or a trusted person.", "invalid_custodian")
        }
        custody.put("status", "requested").put("updatedAt", now).put("reason", req.json.optString("reason"))
        network.put("custodyStatus", "requested").put("updatedAt", now)
        ok(JSONObject().put("homeNetwork", network))
    }
}
