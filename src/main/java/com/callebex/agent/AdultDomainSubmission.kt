/*
 * Holds one blocked-domain request as parsed from the server: the requested and canonical domain,
 * review fields and event history, plus a mapping from its status code to a display label.
 */
package com.callebex.agent

data class AdultDomainSubmission(
    val id: String,
    val requestedDomain: String,
    val canonicalDomain: String,
    val reason: String?,
    val status: String,
    val submittedAt: String,
    val reviewedAt: String?,
    val reviewNote: String?,
    val events: List<AdultDomainEvent>
) {
    /**
     * Any status not listed, including an empty string, falls back to "Submitted".
     */
    fun statusLabel(): String =
        when (status) {
            "deferred" -> "Deferred for review"
            "approved" -> "Approved for blocking"
            "rejected" -> "Rejected"
            "removed" -> "Removed from blocking"
            else -> "Submitted"
        }
}
