// Stand-in for part of the CalleBex API server (outside code): a module of StubApiServer.
package com.callebex.stubs

import com.callebex.stubs.StubApiServer.ApiError
import com.callebex.stubs.StubApiServer.Request
import com.callebex.stubs.StubApiServer.Response
import com.callebex.stubs.StubApiServer.Companion.array
import com.callebex.stubs.StubApiServer.Companion.ok
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.util.UUID
import org.json.JSONObject

/**
 * Endpoints of the stub API server for this part of the app (see [StubApiServer]): partner links,
 * partner invites (created by a Vower, accepted by another signed-in account, which forms a core
 * link), the self partner link, partner removal, the Vowers an account partners for, and the
 * anonymous same-sex accountability groups (assignment, join, shares, messages, reports, blocks).
 */
internal fun StubApiServer.installPartners() {
    installPartnerLinks()
    installGroups()
}

private fun StubApiServer.installPartnerLinks() {
    class Invite(
        val id: String, val token: String, val subjectId: String, val email: String, val name: String,
        val createdAt: Instant, val expiresAt: Instant,
    ) {
        var acceptedAt: Instant? = null
        var acceptedBy: String? = null
        var revokedAt: Instant? = null
    }
    val invites = mutableListOf<Invite>()
    val inviteLifetime = Duration.ofDays(7)

    /** The account behind the request, which must own [subjectId] (partners may not act for it). */
    fun owner(req: Request, subjectId: String): StubApiServer.Account {
        val account = accountOf(req)
        if (account.subjectId != subjectId) throw ApiError(403, "account is not the requested subject", "forbidden")
        return account
    }

    fun Invite.json() = JSONObject()
        .put("id", id).put("subjectId", subjectId).put("contactType", "email").put("contactValue", email)
        .put("partnerDisplayName", name).put("inviteUrl", "$baseUrl/partner/invites/$token")
        .put("expiresAt", expiresAt.toString()).put("createdAt", createdAt.toString())
        .put("acceptedAt", acceptedAt?.toString() ?: JSONObject.NULL)
        .put("acceptedByAccountId", acceptedBy ?: JSONObject.NULL)
        .put("revokedAt", revokedAt?.toString() ?: JSONObject.NULL)

    fun StubApiServer.Link.subjectJson() = JSONObject()
        .put("subjectId", subjectId).put("partnerId", partnerAccountId)
        .put("displayName", accountBySubject(subjectId)?.displayName.orEmpty()).put("linkedAt", createdAt.toString())

    route("GET", "/partners/subjects/([^/]+)/partners") { req ->
        val subjectId = req.groups[0]
        accountFor(req, subjectId)
        val ownerId = accountBySubject(subjectId)?.id
        ok(JSONObject().put("partners", array(links.filter { it.subjectId == subjectId }.map { link ->
            val partner = accounts.getValue(link.partnerAccountId)
            JSONObject().put("partnerId", partner.id).put("accountId", partner.id).put("email", partner.email)
                .put("displayName", partner.displayName).put("linkedAt", link.createdAt.toString())
                .put("isSelfPartner", partner.id == ownerId)
        })))
    }
    route("DELETE", "/partners/subjects/([^/]+)/partners/([^/]+)") { req ->
        val (subjectId, partnerId) = req.groups
        val account = accountFor(req, subjectId)
        // The Vower may remove any partner; a partner may only remove itself.
        if (account.subjectId != subjectId && account.id != partnerId) {
            throw ApiError(403, "Only the Vower can remove another partner.", "forbidden")
        }
        val removed = links.removeIf { it.subjectId == subjectId && it.partnerAccountId == partnerId }
        val owner = accountBySubject(subjectId)
        // The other side of the link hears about it, unless the link was the Vower's own.
        val notified = if (removed && owner?.id != partnerId) 1 else 0
        ok(JSONObject().put("ok", true).put("removed", removed).put("notified", notified))
    }
    route("POST", "/partners/subjects/([^/]+)/self-link") { req ->
        val account = owner(req, req.groups[0])
        val already = isLinkedPartner(account.id, account.subjectId)
        link(account.subjectId, account)
        ok(JSONObject().put("subjectId", account.subjectId).put("partnerId", account.id).put("alreadyLinked", already))
    }
    route("GET", "/partners/subjects/([^/]+)/invites") { req ->
        val subjectId = owner(req, req.groups[0]).subjectId
        ok(JSONObject().put("invites", array(invites.filter { it.subjectId == subjectId }.map { it.json() })))
    }
    route("POST", "/partners/subjects/([^/]+)/invites") { req ->
        val account = owner(req, req.groups[0])
        val email = req.json.optString("contactValue").trim()
        if (req.json.optString("contactType", "email") != "email" || !email.contains('@')) {
            throw ApiError(400, "Enter your partner's email address.", "invalid_contact")
        }
        if (email.equals(account.email, ignoreCase = true)) {
            throw ApiError(400, "Link yourself as your own partner instead of inviting your own email.", "self_invite")
        }
        if (links.any { it.subjectId == account.subjectId && accounts[it.partnerAccountId]?.email.equals(email, true) }) {
            throw ApiError(409, "This partner is already linked.", "already_linked")
        }
        val now = Instant.now()
        val invite = Invite(
            newId("inv"), UUID.randomUUID().toString().replace("-", ""), account.subjectId, email,
            req.json.optString("partnerDisplayName").trim().ifBlank { email.substringBefore('@') }, now, now.plus(inviteLifetime),
        )
        invites += invite
        Response(201, JSONObject().put("invite", invite.json()))
    }
    route("POST", "/partners/subjects/([^/]+)/invites/([^/]+)/revoke") { req ->
        val account = owner(req, req.groups[0])
        val invite = invites.firstOrNull { it.id == req.groups[1] && it.subjectId == account.subjectId }
            ?: throw ApiError(404, "Invite not found.", "not_found")
        if (invite.acceptedAt != null) throw ApiError(409, "This invite was already accepted.", "invite_accepted")
        if (invite.revokedAt == null) invite.revokedAt = Instant.now()
        ok(JSONObject().put("invite", invite.json()))
    }
    route("POST", "/partners/invites/([^/]+)/accept") { req ->
        val account = accountOf(req)
        val invite = invites.firstOrNull { it.token == req.groups[0] } ?: throw ApiError(404, "Invite not found.", "not_found")
        when {
            invite.revokedAt != null -> throw ApiError(410, "This invite was revoked.", "invite_revoked")
            invite.acceptedAt != null -> throw ApiError(409, "This invite was already accepted.", "invite_accepted")
            !invite.expiresAt.isAfter(Instant.now()) -> throw ApiError(410, "This invite has expired.", "invite_expired")
            account.subjectId == invite.subjectId -> throw ApiError(400, "You cannot accept your own invite.", "self_invite")
        }
        invite.acceptedAt = Instant.now()
        invite.acceptedBy = account.id
        ok(JSONObject().put("partnerSubject", link(invite.subjectId, account).subjectJson()))
    }
    route("GET", "/partners/me/subjects") { req ->
        val account = accountOf(req)
        ok(JSONObject().put("subjects", array(links.filter { it.partnerAccountId == account.id }.map { it.subjectJson() })))
    }
}

private fun StubApiServer.installGroups() {
    class Assignment(val sex: String, val minor: Boolean)
    class Member(val id: String, val groupId: String, val subjectId: String, val alias: String, val joinedAt: Instant) {
        var leftAt: Instant? = null
        var lastReadAt: Instant = joinedAt
        val blocked = HashSet<String>()
    }
    class Group(val id: String, val bucket: String)
    class Share(val id: String, val member: Member, val date: String, var sharedAt: Instant) {
        var editedAt: Instant? = null
    }
    class Message(val id: String, val member: Member, val body: String, val createdAt: Instant)

    val assignments = HashMap<String, Assignment>()
    val groups = mutableListOf<Group>()
    val members = mutableListOf<Member>()
    val shares = mutableListOf<Share>()
    val messages = mutableListOf<Message>()
    val reports = mutableListOf<JSONObject>()
    val groupSize = 12
    val reasons = setOf("abuse", "harassment", "sexual_content", "spam", "unsafe_contact", "other")

    fun subjectOf(req: Request): String {
        val account = accountOf(req)
        if (account.subjectId != req.groups[0]) throw ApiError(403, "account is not the requested subject", "forbidden")
        return account.subjectId
    }
    fun memberOf(subjectId: String) = members.firstOrNull { it.subjectId == subjectId && it.leftAt == null }
    fun requireMember(subjectId: String) = memberOf(subjectId) ?: throw ApiError(409, "Join a group first.", "not_a_member")
    fun active(groupId: String) = members.filter { it.groupId == groupId && it.leftAt == null }
    fun Member.hides(other: Member) = other.id in blocked

    fun Share.json() = JSONObject()
        .put("id", id).put("groupId", member.groupId).put("membershipId", member.id).put("displayAlias", member.alias)
        .put("date", date).put("edited", editedAt != null).put("editedAt", editedAt?.toString() ?: JSONObject.NULL)
        .put("sharedAt", sharedAt.toString())
    fun Message.json(viewer: Member) = JSONObject()
        .put("id", id).put("groupId", member.groupId).put("senderMembershipId", member.id)
        .put("senderDisplayAlias", member.alias).put("senderIsSelf", member.id == viewer.id)
        .put("body", body).put("createdAt", createdAt.toString())

    fun status(subjectId: String): JSONObject {
        val assignment = assignments[subjectId]
        val member = memberOf(subjectId)
        val json = JSONObject().put("subjectId", subjectId)
            .put("eligible", assignment != null && !assignment.minor)
            .put("eligibilityReason", when {
                assignment == null -> "assignment_required"
                assignment.minor -> "minor_requires_guardian"
                else -> "eligible"
            })
            .put("guardianRequired", assignment?.minor == true)
            .put("genderBucket", assignment?.takeUnless { it.minor }?.sex ?: JSONObject.NULL)
            .put("membership", member?.let {
                JSONObject().put("membershipId", it.id).put("groupId", it.groupId).put("displayAlias", it.alias)
                    .put("joinedAt", it.joinedAt.toString())
            } ?: JSONObject.NULL)
        if (member != null) {
            json.put("members", array(active(member.groupId).filterNot { member.hides(it) }.map {
                JSONObject().put("membershipId", it.id).put("displayAlias", it.alias)
                    .put("joinedAt", it.joinedAt.toString()).put("isSelf", it.id == member.id)
            }))
            json.put("recentShares", array(shares
                .filter { it.member.groupId == member.groupId && it.member.leftAt == null && !member.hides(it.member) }
                .sortedByDescending { it.sharedAt }.take(20).map { it.json() }))
        }
        return json
    }

    route("GET", "/groups/subjects/([^/]+)/status") { req -> ok(JSONObject().put("status", status(subjectOf(req)))) }
    route("POST", "/groups/subjects/([^/]+)/assign") { req ->
        val subjectId = subjectOf(req)
        val sex = req.json.optString("sex")
        if (sex != "male" && sex != "female") throw ApiError(400, "Choose male or female to find a same-sex group.", "invalid_sex")
        val dob = req.json.optString("dateOfBirth").takeIf { it.isNotBlank() }?.let {
            runCatching { LocalDate.parse(it) }.getOrNull() ?: throw ApiError(400, "Date of birth must be YYYY-MM-DD.", "invalid_date")
        }
        val minor = dob != null && Period.between(dob, LocalDate.now()).years < 18
        assignments[subjectId] = Assignment(sex, minor)
        if (minor) {
            memberOf(subjectId)?.leftAt = Instant.now()
            throw ApiError(403, "Anyone under 18 needs a parent or guardian as a named partner.", "minor_requires_guardian")
        }
        ok(JSONObject().put("status", status(subjectId)))
    }
    route("POST", "/groups/subjects/([^/]+)/join") { req ->
        val subjectId = subjectOf(req)
        val assignment = assignments[subjectId] ?: throw ApiError(409, "Finish group assignment at setup first.", "assignment_required")
        if (assignment.minor) throw ApiError(403, "Anyone under 18 needs a parent or guardian as a named partner.", "minor_requires_guardian")
        val bucket = req.json.optString("genderBucket")
        if (bucket != assignment.sex) throw ApiError(403, "Groups are same-sex only.", "bucket_mismatch")
        val alias = req.json.optString("displayAlias").trim()
        if (alias.length !in 2..40 || alias.contains('@')) {
            throw ApiError(400, "Choose an anonymous alias from 2 to 40 characters.", "invalid_alias")
        }
        if (memberOf(subjectId) != null) throw ApiError(409, "You are already in a group.", "already_member")
        val group = groups.firstOrNull { it.bucket == bucket && active(it.id).size < groupSize }
            ?: Group(newId("grp"), bucket).also { groups += it }
        if (active(group.id).any { it.alias.equals(alias, ignoreCase = true) }) {
            throw ApiError(409, "That alias is taken in your group.", "alias_taken")
        }
        members += Member(newId("mem"), group.id, subjectId, alias, Instant.now())
        ok(JSONObject().put("status", status(subjectId)))
    }
    route("POST", "/groups/subjects/([^/]+)/shares/(\\d{4}-\\d{2}-\\d{2})") { req ->
        val subjectId = subjectOf(req)
        val member = requireMember(subjectId)
        val date = req.groups[1]
        if (runCatching { LocalDate.parse(date) }.isFailure) throw ApiError(400, "Check-in date must be YYYY-MM-DD.", "invalid_date")
        val now = Instant.now()
        val share = shares.firstOrNull { it.member.id == member.id && it.date == date }?.also { it.sharedAt = now; it.editedAt = now }
            ?: Share(newId("shr"), member, date, now).also { shares += it }
        ok(JSONObject().put("share", share.json()).put("status", status(subjectId)))
    }
    route("GET", "/groups/subjects/([^/]+)/messages") { req ->
        val member = requireMember(subjectOf(req))
        val limit = req.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 30
        val visible = messages.filter { it.member.groupId == member.groupId && !member.hides(it.member) }
        val unread = visible.count { it.member.id != member.id && it.createdAt.isAfter(member.lastReadAt) }
        ok(JSONObject().put("messages", array(visible.takeLast(limit).map { it.json(member) })).put("unreadCount", unread))
    }
    route("POST", "/groups/subjects/([^/]+)/messages") { req ->
        val member = requireMember(subjectOf(req))
        val body = req.json.optString("body").trim()
        if (body.isBlank() || body.length > 5000) throw ApiError(400, "Group message must be 1 to 5000 characters.", "invalid_body")
        val message = Message(newId("gmsg"), member, body, Instant.now())
        messages += message
        val notified = active(member.groupId).count { it.id != member.id && !it.hides(member) }
        ok(JSONObject().put("message", message.json(member)).put("notified", notified))
    }
    route("POST", "/groups/subjects/([^/]+)/messages/read") { req ->
        requireMember(subjectOf(req)).lastReadAt = Instant.now()
        ok(JSONObject().put("read", true))
    }
    route("POST", "/groups/subjects/([^/]+)/reports") { req ->
        val member = requireMember(subjectOf(req))
        val reason = req.json.optString("reason")
        if (reason !in reasons) throw ApiError(400, "Choose a valid group report reason.", "invalid_reason")
        val reported = req.json.optString("reportedMembershipId").takeIf { it.isNotBlank() }
        val messageId = req.json.optString("messageId").takeIf { it.isNotBlank() }
        val details = req.json.optString("details").trim()
        if (reported != null && members.none { it.id == reported && it.groupId == member.groupId }) {
            throw ApiError(404, "That member is not in your group.", "not_found")
        }
        if (messageId != null && messages.none { it.id == messageId && it.member.groupId == member.groupId }) {
            throw ApiError(404, "That message is not in your group.", "not_found")
        }
        if (reported == null && messageId == null && details.isBlank()) {
            throw ApiError(400, "Choose a member, message, or details before reporting.", "invalid_report")
        }
        val report = JSONObject().put("id", newId("rpt")).put("groupId", member.groupId).put("reporterMembershipId", member.id)
            .put("reportedMembershipId", reported ?: JSONObject.NULL).put("reportedMessageId", messageId ?: JSONObject.NULL)
            .put("reason", reason).put("details", details.ifBlank { null } ?: JSONObject.NULL).put("status", "open")
            .put("createdAt", Instant.now().toString())
        reports += report
        Response(201, JSONObject().put("report", report))
    }
    route("POST", "/groups/subjects/([^/]+)/blocks") { req ->
        val member = requireMember(subjectOf(req))
        val blocked = req.json.optString("blockedMembershipId")
        if (blocked == member.id) throw ApiError(400, "You cannot block yourself.", "invalid_block")
        if (members.none { it.id == blocked && it.groupId == member.groupId }) {
            throw ApiError(404, "That member is not in your group.", "not_found")
        }
        member.blocked += blocked
        ok(JSONObject().put("blockedMembershipId", blocked))
    }
    route("POST", "/groups/subjects/([^/]+)/leave") { req ->
        val subjectId = subjectOf(req)
        requireMember(subjectId).leftAt = Instant.now()
        ok(JSONObject().put("status", status(subjectId)))
    }
}
