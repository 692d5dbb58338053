/*
 * Builds the Partners screen and the two accountability settings screens from MainActivity state,
 * and holds the actions that change that state through relationshipApi and groupApi. Each screen
 * first composes AccountabilityLoader, which calls refreshAccountability whenever the subject id
 * changes, then PartnerCards, GroupCards or both, which read linkedPartners, partnerInvites,
 * partnerSubjects, groupStatus and the busy, failed and message fields. Button handlers call the
 * action functions, which hand background a network call and a result handler; the handler either
 * patches the lists and groupStatus or calls refreshAccountability again. Failures reach
 * partnersMessage or groupMessage through onRelationship and onGroup, and the cards show those
 * messages.
 */
package com.callebex.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.callebex.agent.ui.AvButton
import com.callebex.agent.ui.AvButtonStyle
import com.callebex.agent.ui.AvCard
import com.callebex.agent.ui.AvColors
import com.callebex.agent.ui.AvPillChip
import com.callebex.agent.ui.AvStatusKind
import com.callebex.agent.ui.AvStatusRow
import com.callebex.agent.ui.AvTextField
import java.time.LocalDate

/**
 * The raw values sent as a report reason; GroupMembershipContent shows them with underscores
 * turned to spaces and cycles through them by index, so their order is the chip's order.
 */
private val GROUP_REPORT_REASONS = listOf("abuse", "harassment", "sexual_content", "spam", "unsafe_contact", "other")

/** The Partners destination: named partners, invites, the Vowers this account partners for, and the group. */
@Composable
internal fun MainActivity.PartnersScreen() {
    // Every screen here starts with the loader, so opening any of them triggers a fresh load for
    // the current subject.
    AccountabilityLoader()
    // A minor's guardian invite is the partner invite here, so the form shows once.
    PartnerCards(guardianInvite = minorRequiresGuardian())
    // Passing false keeps GroupCards from adding a second guardian form under the one PartnerCards
    // already shows for a minor.
    GroupCards(guardianInvite = false)
}

/** Settings "Partners": linked partners, pending invites and named-partner nudges. */
@Composable
internal fun MainActivity.PartnersSettingsScreen() {
    // For a minor, guardianInvite makes PartnerCards show the guardian invite form instead of the
    // ordinary partner invite form.
    AccountabilityLoader()
    PartnerCards(guardianInvite = minorRequiresGuardian())
}

/** Settings "Group accountability": the anonymous same-sex group and its safety controls. */
@Composable
internal fun MainActivity.GroupAccountabilitySettingsScreen() {
    // This screen has no PartnerCards, so GroupCards is the one that adds the guardian form when
    // the Vower is a minor.
    AccountabilityLoader()
    GroupCards(guardianInvite = true)
}

/** The Vower profile partners and groups are managed for: the account's subject, else the enrolled one. */
internal fun MainActivity.accountabilitySubjectId(): String? =
    account?.account?.subjectId ?: store.subjectId?.takeIf { it.isNotBlank() }

/** True once the group assignment refused this Vower as under 18: a guardian must be invited. */
internal fun MainActivity.minorRequiresGuardian(): Boolean =
    groupMinorRequiresGuardian || groupStatus?.guardianRequired == true

/** Forgets the guardian answer and the partner, group and Partner View notices (sign-out, re-pairing). */
internal fun MainActivity.forgetAccountabilityNotices() {
    // Only these four fields are reset; the loaded lists, groupStatus and the load-failed flags
    // keep their values.
    groupMinorRequiresGuardian = false
    partnersMessage = null
    groupMessage = null
    partnerViewMessage = null
}

/** Pending invites as shown: neither accepted, revoked, linked already nor dismissed on this phone. */
internal fun MainActivity.pendingPartnerInvites(): List<PartnerInvite> =
    visiblePendingPartnerInvites(partnerInvites, linkedPartners, dismissedInviteKeys)

/** Loads linked partners, invites, the Vowers this account partners for, and the group status. */
internal fun MainActivity.refreshAccountability() {
    // A missing token or subject becomes an empty string; the relationship API turns a blank value
    // into an Err with a sign-in or profile message, without a network call.
    val token = sessionToken.orEmpty()
    val subjectId = accountabilitySubjectId().orEmpty()
    val base = apiBaseUrl
    // The dismissed keys are reloaded from store on each refresh, so pendingPartnerInvites filters
    // with the stored set.
    dismissedInviteKeys = store.dismissedPartnerInviteKeys
    // partnerBusy drives the loading text in PartnerCards while the partner lists are empty.
    partnerBusy = true
    // Today and Partners both refresh: a list read before a later change (invite, removal) is stale.
    val listsBefore = Triple(linkedPartners, partnerInvites, partnerSubjects)
    background({
        Triple(
            relationshipApi.linkedPartners(base, token, subjectId),
            relationshipApi.invites(base, token, subjectId),
            relationshipApi.partnerSubjects(base, token),
        )
    }) { (partners, invites, subjects) ->
        partnerBusy = false
        // As for the group below, a good load ends the earlier load's error.
        if (partnerLoadFailed && partners is RelationshipResult.Ok) partnersMessage = null
        // Only the partners call sets this flag; an invites or subjects failure still shows a
        // message but neither hides the self-link prompt nor shows the Retry button.
        partnerLoadFailed = partners is RelationshipResult.Err
        // Identity, not equality, is compared: if createPartnerInvite appended an invite during
        // the load, partnerInvites is a new list, so the fetched one is dropped and the local
        // addition survives. Each list follows the same rule on its own.
        if (partners is RelationshipResult.Ok && linkedPartners === listsBefore.first) linkedPartners = partners.value
        if (invites is RelationshipResult.Ok && partnerInvites === listsBefore.second) partnerInvites = invites.value
        if (subjects is RelationshipResult.Ok && partnerSubjects === listsBefore.third) partnerSubjects = subjects.value
        // Only the first error is shown, in the order partners, invites, subjects; when all three
        // are Ok, partnersMessage keeps whatever an earlier action set.
        listOf(partners, invites, subjects).filterIsInstance<RelationshipResult.Err>().firstOrNull()?.let {
            partnersMessage = calleBexUserFacingApiMessage(it.message)
        }
    }
    // The group status loads in its own background call with its own busy flag, so the partner and
    // group results can arrive in either order.
    groupBusy = true
    val statusBefore = groupStatus
    background({ groupApi.status(base, token, subjectId) }) { result ->
        groupBusy = false
        when (result) {
            is GroupAccountabilityResult.Ok -> {
                // A good load ends the earlier load's error.
                if (groupLoadFailed) groupMessage = null
                groupLoadFailed = false
                // Same identity guard as for the partner lists: a status set by assign, join,
                // share or leave during the load is kept.
                if (groupStatus === statusBefore) groupStatus = result.value
            }
            is GroupAccountabilityResult.Err -> {
                // A failed load keeps the earlier groupStatus; GroupCards shows its Retry button
                // only when no status was ever loaded.
                groupLoadFailed = true
                groupMessage = calleBexUserFacingApiMessage(result.message)
            }
        }
    }
}

/**
 * Sends any relationship error to partnersMessage and runs ok only on success, so every partner
 * action reports failures on the partner card.
 */
private fun <T> MainActivity.onRelationship(result: RelationshipResult<T>, ok: (T) -> Unit) {
    when (result) {
        is RelationshipResult.Ok -> ok(result.value)
        is RelationshipResult.Err -> partnersMessage = calleBexUserFacingApiMessage(result.message)
    }
}

/**
 * Group counterpart of onRelationship: errors go to groupMessage and ok runs only on success.
 */
private fun <T> MainActivity.onGroup(result: GroupAccountabilityResult<T>, ok: (T) -> Unit) {
    when (result) {
        is GroupAccountabilityResult.Ok -> ok(result.value)
        is GroupAccountabilityResult.Err -> groupMessage = calleBexUserFacingApiMessage(result.message)
    }
}

/**
 * The email and name checks happen in RelationshipApi.createInvite; a bad entry comes back as an
 * Err shown in partnersMessage, and done is not called, so the form keeps its text.
 */
internal fun MainActivity.createPartnerInvite(email: String, partnerName: String, done: (PartnerInvite) -> Unit) {
    val (base, token, subjectId) = Triple(apiBaseUrl, sessionToken.orEmpty(), accountabilitySubjectId().orEmpty())
    background({ relationshipApi.createInvite(base, token, subjectId, email, partnerName) }) { result ->
        onRelationship(result) { invite ->
            partnerInvites = partnerInvites + invite
            partnersMessage = "Invite sent to ${invite.partnerDisplayName}."
            done(invite)
        }
    }
}

/**
 * The call uses the invite's own subjectId rather than accountabilitySubjectId.
 */
internal fun MainActivity.revokePartnerInvite(invite: PartnerInvite) {
    val (base, token) = apiBaseUrl to sessionToken.orEmpty()
    background({ relationshipApi.revokeInvite(base, token, invite.subjectId, invite.id) }) { result ->
        onRelationship(result) { revoked ->
            partnerInvites = partnerInvites.map { if (it.id == revoked.id) revoked else it }
            partnersMessage = "Invite to ${revoked.partnerDisplayName} revoked."
        }
    }
}

/** Hides [invite] on this phone only; the invite stays valid on the server. */
internal fun MainActivity.dismissPartnerInvite(invite: PartnerInvite) {
    // The key set is written to store and then read back into dismissedInviteKeys, the copy
    // pendingPartnerInvites filters with. Nothing is sent to the server.
    store.dismissedPartnerInviteKeys = store.dismissedPartnerInviteKeys + dismissedInviteKey(invite)
    dismissedInviteKeys = store.dismissedPartnerInviteKeys
}

internal fun MainActivity.removePartner(partner: LinkedPartner) {
    val (base, token, subjectId) = Triple(apiBaseUrl, sessionToken.orEmpty(), accountabilitySubjectId().orEmpty())
    background({ relationshipApi.removePartner(base, token, subjectId, partner.partnerId) }) { result ->
        onRelationship(result) { removal ->
            if (removal.removed) linkedPartners = linkedPartners.filterNot { it.partnerId == partner.partnerId }
            partnersMessage = if (removal.removed) "${partner.displayName} is no longer your partner." else "${partner.displayName} was not linked."
            // Removing the self partner also removes this account's own subject from the
            // Vowers-you-partner-for list, without waiting for a refresh.
            if (partner.isSelfPartner) partnerSubjects = partnerSubjects.filterNot { it.subjectId == subjectId }
        }
    }
}

/** Links the account as its own partner, so it sees the record its partners see. */
internal fun MainActivity.linkSelfAsPartner() {
    val (base, token, subjectId) = Triple(apiBaseUrl, sessionToken.orEmpty(), accountabilitySubjectId().orEmpty())
    // The server answers with a SelfPartnerLink rather than a LinkedPartner, so the success
    // handler reloads every list instead of patching them.
    background({ relationshipApi.linkSelf(base, token, subjectId) }) { result ->
        onRelationship(result) {
            partnersMessage = "You are linked as your own partner."
            refreshAccountability()
        }
    }
}

/**
 * Places the Vower in a same-sex group from the sex and date of birth captured in guided setup
 * (Store.setupSex, Store.setupDateOfBirth); a minor is refused and has to invite a guardian.
 */
internal fun MainActivity.assignGroupAtSetup() {
    val sex = store.setupSex
    // Both setup answers must be present; otherwise the Vower is told to finish setup and no
    // request is made.
    if (sex.isNullOrBlank() || store.setupDateOfBirth.isNullOrBlank()) {
        groupMessage = "Finish guided setup (sex and date of birth) to be placed in a group."
        return
    }
    val (base, token, subjectId) = Triple(apiBaseUrl, sessionToken.orEmpty(), accountabilitySubjectId().orEmpty())
    val dateOfBirth = store.setupDateOfBirth
    // groupBusy disables the Find my group button until the answer arrives.
    groupBusy = true
    background({ groupApi.assignAtSetup(base, token, subjectId, sex, dateOfBirth) }) { result ->
        groupBusy = false
        when (result) {
            is GroupAssignmentResult.Assigned -> {
                // A successful placement clears the minor flag, so the group card leaves the
                // under-18 text.
                groupMinorRequiresGuardian = false
                groupStatus = result.status
                groupMessage = null
            }
            // groupStatus is left as it was; minorRequiresGuardian now returns true, and
            // GroupCards shows the under-18 text instead of any message.
            GroupAssignmentResult.MinorRequiresGuardian -> {
                groupMinorRequiresGuardian = true
                groupMessage = null
            }
            is GroupAssignmentResult.Failed -> groupMessage = calleBexUserFacingApiMessage(result.message)
        }
    }
}

internal fun MainActivity.joinGroup(genderBucket: String, alias: String) {
    val (base, token, subjectId) = Triple(apiBaseUrl, sessionToken.orEmpty(), accountabilitySubjectId().orEmpty())
    background({ groupApi.join(base, token, subjectId, genderBucket, alias) }) { result ->
        onGroup(result) {
            groupStatus = it
            // The server's alias is preferred; if the membership has none, the typed alias is
            // shown trimmed.
            groupMessage = "You joined the group as ${it.membership?.displayAlias ?: alias.trim()}."
        }
    }
}

/** Shares today's check-in (this phone's date) with the group. */
internal fun MainActivity.shareTodayCheckin() {
    val (base, token, subjectId) = Triple(apiBaseUrl, sessionToken.orEmpty(), accountabilitySubjectId().orEmpty())
    // The phone's default time zone decides the date, sent in ISO-8601 year-month-day form.
    val today = LocalDate.now().toString()
    background({ groupApi.shareCheckin(base, token, subjectId, today) }) { result ->
        onGroup(result) {
            groupStatus = it.status
            groupMessage = "Today's check-in is shared with your group."
        }
    }
}

internal fun MainActivity.reportGroupMember(member: GroupMember, reason: String) {
    val (base, token, subjectId) = Triple(apiBaseUrl, sessionToken.orEmpty(), accountabilitySubjectId().orEmpty())
    // The reason is the raw GROUP_REPORT_REASONS entry, underscores included; the group status is
    // not changed by a report.
    background({ groupApi.reportMisuse(base, token, subjectId, reason, reportedMembershipId = member.membershipId) }) { result ->
        onGroup(result) { groupMessage = "Thank you. Your report about ${member.displayAlias} was sent for review." }
    }
}

internal fun MainActivity.blockGroupMember(member: GroupMember) {
    val (base, token, subjectId) = Triple(apiBaseUrl, sessionToken.orEmpty(), accountabilitySubjectId().orEmpty())
    background({ groupApi.blockMember(base, token, subjectId, member.membershipId) }) { result ->
        onGroup(result) {
            groupMessage = "${member.displayAlias} is blocked."
            // The block result is not applied locally; a full refresh reloads the group status
            // and, with it, the partner lists.
            refreshAccountability()
        }
    }
}

internal fun MainActivity.leaveGroup() {
    val (base, token, subjectId) = Triple(apiBaseUrl, sessionToken.orEmpty(), accountabilitySubjectId().orEmpty())
    background({ groupApi.leaveGroup(base, token, subjectId) }) { result ->
        onGroup(result) {
            // The returned status replaces groupStatus, which drives GroupCards to its non-member
            // branches.
            groupStatus = it.status
            groupMessage = "You left the group."
        }
    }
}

/**
 * Keyed on the subject id, the effect runs when the screen first composes and again whenever the
 * subject changes; with no subject, nothing loads.
 */
@Composable
private fun MainActivity.AccountabilityLoader() {
    val subjectId = accountabilitySubjectId()
    LaunchedEffect(subjectId) { if (subjectId != null) refreshAccountability() }
}

@Composable
private fun MainActivity.PartnerCards(guardianInvite: Boolean) {
    // Used to mark this account's own entries with " (you)" and to check whether the account
    // already partners for itself.
    val subjectId = accountabilitySubjectId()
    AvCard(title = "Your partners") {
        if (linkedPartners.isEmpty()) {
            // The loading text shows only while a load is running and no partner is listed; an
            // empty list after the load shows the invite hint.
            Text(if (partnerBusy) "Loading partners…" else "No partner is linked yet. Invite someone who will walk with you.")
        }
        linkedPartners.forEach { partner ->
            val name = partner.displayName + if (partner.isSelfPartner) " (you)" else ""
            AvStatusRow(
                label = name,
                detail = "${partner.email} · linked ${partner.linkedAt.take(10)}",
                kind = if (partner.isSelfPartner) AvStatusKind.Info else AvStatusKind.Protected,
            )
            AvButton(text = "Remove $name", style = AvButtonStyle.Secondary, onClick = { removePartner(partner) })
        }
        val selfMarker = linkedPartners.any { it.isSelfPartner }
        val subjectsHaveSelf = partnerSubjects.any { it.subjectId == subjectId }
        // The prompt is hidden after a failed partner load, whose empty lists would otherwise
        // suggest no self link exists.
        if (!partnerLoadFailed && shouldNagSelfLink(subjectId, subjectsHaveSelf, selfMarker)) {
            Text("Link yourself as your own partner to see the record your partners see.")
            AvButton(text = "Link myself as my own partner", onClick = { linkSelfAsPartner() })
        }
        partnersMessage?.let { Text(it, color = AvColors.GoldBright) }
        if (partnerLoadFailed) AvButton(text = "Retry partners", onClick = { refreshAccountability() })
    }
    // A minor gets the guardian form in place of the ordinary partner invite form; both are
    // InvitePartnerCard.
    if (guardianInvite) {
        GuardianInviteCard()
    } else {
        InvitePartnerCard(
            title = "Invite a partner",
            intro = "Your partner gets a link to accept; they see your protection status once linked.",
        )
    }
    val pending = pendingPartnerInvites()
    // The whole card is omitted when no invite is pending after filtering.
    if (pending.isNotEmpty()) {
        AvCard(title = "Pending invites") {
            pending.forEach { invite ->
                AvStatusRow(
                    label = invite.partnerDisplayName,
                    detail = "${invite.contactValue} · expires ${invite.expiresAt.take(10)}",
                    kind = AvStatusKind.Warning,
                )
                // Invites without a URL show no link line.
                invite.inviteUrl?.let { Text("Invite link: $it") }
                AvButton(text = "Revoke invite to ${invite.partnerDisplayName}", style = AvButtonStyle.Secondary, onClick = { revokePartnerInvite(invite) })
                AvButton(text = "Dismiss invite to ${invite.partnerDisplayName}", style = AvButtonStyle.Secondary, onClick = { dismissPartnerInvite(invite) })
            }
        }
    }
    // This card always shows, with a hint line when the account partners for no Vower.
    AvCard(title = "Vowers you partner for") {
        if (partnerSubjects.isEmpty()) Text("You are not a partner for any Vower yet.")
        partnerSubjects.forEach { subject ->
            AvStatusRow(
                label = subject.displayName + if (subject.subjectId == subjectId) " (you)" else "",
                detail = "Linked ${subject.linkedAt.take(10)}",
                kind = AvStatusKind.Info,
            )
        }
    }
}

@Composable
private fun MainActivity.InvitePartnerCard(title: String, intro: String) {
    // These fields live only while the card is composed; leaving the screen clears the form and
    // the last link.
    var email by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var inviteUrl by remember { mutableStateOf<String?>(null) }
    AvCard(title = title) {
        Text(intro)
        AvTextField(value = email, onValueChange = { email = it }, label = "Partner email", singleLine = true)
        AvTextField(value = name, onValueChange = { name = it }, label = "Partner name", singleLine = true)
        AvButton(
            text = "Send invite",
            onClick = {
                createPartnerInvite(email, name) { invite ->
                    inviteUrl = invite.inviteUrl
                    email = ""
                    name = ""
                }
            },
        )
        // A link is offered only while its invite is pending (not revoked, accepted or dismissed).
        inviteUrl?.takeIf { url -> pendingPartnerInvites().any { it.inviteUrl == url } }?.let { Text("Share this invite link: $it") }
    }
}

@Composable
private fun MainActivity.GroupCards(guardianInvite: Boolean) {
    // Read once into a local so the branches below can use status as non-null after the null
    // checks.
    val status = groupStatus
    val minor = minorRequiresGuardian()
    AvCard(title = "Group accountability") {
        // Branch order matters: the missing-status cases come first, then the minor case, so an
        // under-18 Vower sees the guardian text even if the status holds a membership or gender
        // bucket.
        when {
            // Retry appears only with no status at all; a failed refresh over an older status
            // shows just groupMessage.
            status == null && groupLoadFailed ->
                AvButton(text = "Retry group status", onClick = { refreshAccountability() })
            status == null -> Text(if (groupBusy) "Loading group…" else "Group status is not loaded yet.")
            minor -> Text(
                "Because you are under 18, you are kept out of anonymous groups. Invite a parent, " +
                    "guardian, or trusted adult to be your named accountability partner.",
            )
            status.membership != null -> GroupMembershipContent(status, status.membership)
            // No gender bucket means the Vower has not been placed yet, so the button runs the
            // setup-based assignment.
            status.genderBucket == null -> {
                Text("Adults join an anonymous same-sex group, found from the sex and date of birth given in setup.")
                AvButton(text = if (groupBusy) "Finding your group" else "Find my group", enabled = !groupBusy, onClick = { assignGroupAtSetup() })
            }
            else -> {
                // The alias state belongs to this branch and is lost once another branch shows,
                // for example after joining.
                var alias by remember { mutableStateOf("") }
                Text("Choose an anonymous alias (no email or real name) for your ${status.genderBucket} group.")
                AvTextField(value = alias, onValueChange = { alias = it }, label = "Anonymous alias", singleLine = true)
                // The alias goes to the server as typed; only the confirmation's fallback uses the
                // trimmed form.
                AvButton(text = "Join group", onClick = { joinGroup(status.genderBucket, alias) })
            }
        }
        groupMessage?.let { Text(it, color = AvColors.GoldBright) }
    }
    // Only the screens that pass true get the guardian form here, and only while the Vower is a
    // minor.
    if (minor && guardianInvite) GuardianInviteCard()
}

@Composable
private fun MainActivity.GuardianInviteCard() = InvitePartnerCard(
    title = "Invite a parent or guardian",
    intro = "Your guardian gets a link to accept and becomes your named partner.",
)

@Composable
private fun MainActivity.GroupMembershipContent(status: GroupStatus, membership: GroupMembership) {
    // Starts at the first reason and persists while this content stays composed.
    var reasonIndex by remember { mutableStateOf(0) }
    Text("You are in a ${status.genderBucket ?: "same-sex"} group as ${membership.displayAlias}.")
    AvButton(text = "Share today's check-in", onClick = { shareTodayCheckin() })
    // Each share shows its alias and date, with " (updated)" added for edited shares.
    status.recentShares.forEach { share ->
        Text("${share.displayAlias} shared the check-in for ${share.date}" + if (share.edited) " (updated)" else "")
    }
    // The Vower's own membership is left out so it cannot be reported or blocked.
    val others = status.members.filterNot { it.isSelf }
    // The reason chip appears only when there is someone to report.
    if (others.isNotEmpty()) {
        // Each tap moves to the next reason and wraps: from index 5, the last entry, (5 + 1) % 6
        // gives 0, the first.
        AvPillChip(
            label = "Report reason",
            value = GROUP_REPORT_REASONS[reasonIndex].replace('_', ' '),
            onClick = { reasonIndex = (reasonIndex + 1) % GROUP_REPORT_REASONS.size },
        )
    }
    others.forEach { member ->
        Text(member.displayAlias)
        // The two buttons share the row equally through their weight of 1.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The report uses whichever reason the chip shows at the time of the tap.
            AvButton(
                text = "Report ${member.displayAlias}",
                style = AvButtonStyle.Secondary,
                modifier = Modifier.weight(1f),
                onClick = { reportGroupMember(member, GROUP_REPORT_REASONS[reasonIndex]) },
            )
            AvButton(
                text = "Block ${member.displayAlias}",
                style = AvButtonStyle.Secondary,
                modifier = Modifier.weight(1f),
                onClick = { blockGroupMember(member) },
            )
        }
    }
    // Always offered to a member; the result handler replaces groupStatus with the server's status
    // after leaving.
    AvButton(text = "Leave group", style = AvButtonStyle.Secondary, onClick = { leaveGroup() })
}
