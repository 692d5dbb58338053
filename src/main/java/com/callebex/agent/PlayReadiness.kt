/*
 * Holds the fixed monitoring disclosure text and its version constant, plus a gate deciding
 * whether protected setup may begin.
 */
package com.callebex.agent

object PlayReadiness {
    /**
     * Identifies the current wording of the disclosure items as one opaque string.
     */
    const val MONITORING_DISCLOSURE_VERSION = "2026-06-18.play-readiness.v1"

    /**
     * Eight fixed sentences in list order; the last three are policy links rather than statements.
     */
    val monitoringDisclosureItems: List<String> = listOf(
        "CalleBex runs a DNS-filtering VPN and heartbeat service in the background.",
        "The app reports protection status, check-in answers, messages, whitelist requests, device setup state, installed workaround-app matches, and alerts to your linked accountability partners.",
        "Email, phone, account, device, push-token, and subscription status data are used to run your account, notifications, recovery, and billing status.",
        "Message bodies are kept in CalleBex only; push and email notifications use metadata instead of message text.",
        "You can schedule account deletion from the account screen. Deletion is delayed for the recovery window and existing partners are notified.",
        "Privacy policy: https://pledgeguard.example/privacy",
        "Terms of Service: https://pledgeguard.example/terms",
        "Monitoring disclosure: https://pledgeguard.example/monitoring",
    )

    /**
     * Returns the acceptance flag unchanged, so setup is allowed exactly when the disclosure was
     * accepted and no other condition is checked.
     */
    fun canStartProtectedSetup(disclosureAccepted: Boolean): Boolean = disclosureAccepted
}
