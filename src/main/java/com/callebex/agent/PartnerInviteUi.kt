/*
 * Picks which pending partner invites to show. It drops accepted, revoked and already-linked
 * invites, keeps the newest invite per normalized contact, hides dismissed ones, and sorts the
 * rest newest first. Contact keys are trimmed, lowercased "type:value" strings, and dismissal keys
 * join the subject and invite ids.
 */
package com.callebex.agent

private const val DISMISS_SEPARATOR = ":"

fun visiblePendingPartnerInvites(
    invites: List<PartnerInvite>,
    linkedPartners: List<LinkedPartner>,
    dismissedInviteKeys: Set<String>,
): List<PartnerInvite> {
    // Linked partners match only as "email:<address>", so an invite of another contact type is
    // never filtered here, and partners with blank emails are skipped.
    val activeContacts = linkedPartners
        .mapNotNull { inviteContactKey("email", it.email) }
        .toSet()
    return invites
        .filter { invite ->
            invite.acceptedAt.isNullOrBlank() &&
                invite.revokedAt.isNullOrBlank() &&
                inviteContactKey(invite.contactType, invite.contactValue) !in activeContacts
        }
        .groupBy { invite -> inviteContactKey(invite.contactType, invite.contactValue) ?: invite.id }
        .mapNotNull { (_, pendingForContact) ->
            pendingForContact.reduce { latest, candidate ->
                if (inviteIsNewer(candidate, latest)) candidate else latest
            }
        }
        .filterNot { invite -> dismissedInviteKey(invite) in dismissedInviteKeys }
        .sortedWith(
            compareByDescending<PartnerInvite> { it.createdAt }.thenByDescending { it.id },
        )
}

/**
 * Example: subject " s1 " and id "i9" give "s1:i9"; a blank subject gives just "i9".
 */
fun dismissedInviteKey(invite: PartnerInvite): String {
    val subjectId = invite.subjectId.trim()
    val inviteId = invite.id.trim()
    return listOf(subjectId, inviteId)
        .filter { it.isNotEmpty() }
        .joinToString(DISMISS_SEPARATOR)
        .ifBlank { inviteId }
}

private fun inviteContactKey(contactType: String, contactValue: String): String? {
    val normalizedValue = contactValue.trim().lowercase()
    if (normalizedValue.isEmpty()) return null
    return "${contactType.trim().lowercase()}:$normalizedValue"
}

private fun inviteIsNewer(candidate: PartnerInvite, current: PartnerInvite): Boolean {
    val candidateCreatedAt = candidate.createdAt.trim()
    val currentCreatedAt = current.createdAt.trim()
    if (candidateCreatedAt != currentCreatedAt) {
        // Timestamps compare as text, so the order matches time only when they share one format;
        // equal timestamps fall back to the larger id.
        return candidateCreatedAt > currentCreatedAt
    }
    return candidate.id > current.id
}
