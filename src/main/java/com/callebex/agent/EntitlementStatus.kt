/*
 * Holds one parsed entitlement reply and maps its entitled flag and status string to UI text.
 * needsWebBillingSetup decides whether billing must be set up on the web. The next-step and
 * action-label methods return null unless it is true, and otherwise pick their wording by status.
 */
package com.callebex.agent

data class EntitlementStatus(
    val subjectId: String,
    val entitled: Boolean,
    val status: String?,
    val trialStartedAt: String?,
    val trialEndsAt: String?,
    val currentPeriodStartedAt: String?,
    val currentPeriodEndsAt: String?,
    val checkedAt: String?,
) {
    /**
     * A null status displays as "missing".
     */
    fun displayState(): String = status ?: "missing"

    fun setupComplete(): Boolean = entitled

    /**
     * An entitled subject never needs setup. Otherwise only a missing status or canceled, past_due
     * or expired does, so an unentitled "trialing" returns false.
     */
    fun needsWebBillingSetup(): Boolean =
        !entitled && (status == null || status == "canceled" || status == "past_due" || status == "expired")

    fun webBillingSetupNextStep(): String? {
        if (!needsWebBillingSetup()) {
            return null
        }
        // A null status falls to else, giving "Set up payment".
        val action = when (status) {
            "expired", "canceled" -> "Restart billing"
            "past_due" -> "Update payment"
            else -> "Set up payment"
        }
        return "$action on the web: open a browser, go to keelmark.example/billing/start, sign in, and start the card-verified 30-day trial. Return here and refresh trial status."
    }

    fun webBillingSetupActionLabel(): String? {
        if (!needsWebBillingSetup()) {
            return null
        }
        return when (status) {
            "expired", "canceled" -> "Open billing restart"
            "past_due" -> "Open payment update"
            else -> "Open billing setup"
        }
    }

    /**
     * Entitled branches come first, so an entitled past_due reports covered service while an
     * unentitled one asks for payment, and unknown statuses fall to displayState.
     */
    fun statusSummary(): String = when {
        entitled && status == "trialing" ->
            "Trial status: trialing. No charge today; Keelmark charges $5/month after the 30-day trial unless canceled."
        entitled && status == "active" ->
            "Trial status: active subscription at $5/month."
        entitled && status == "past_due" ->
            "Trial status: payment needs attention, but this billing period is still covered."
        entitled ->
            "Trial status: ${displayState()} and currently entitled."
        status == null ->
            "Trial status: billing setup needed on the web. No charge today; Keelmark charges $5/month after the 30-day trial unless canceled."
        status == "canceled" ->
            "Trial status: canceled. Restart billing on the web to continue protected service."
        status == "past_due" ->
            "Trial status: payment needs attention on the web before protected service continues."
        status == "expired" ->
            "Trial status: expired. Restart billing on the web to continue protected service."
        else ->
            "Trial status: ${displayState()}. Billing is handled on the web outside this app."
    }
}
