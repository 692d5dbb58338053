/*
 * Maps a skip flag, two load flags and a list of home networks to one onboarding state with
 * display text. It first picks one network, then runs an ordered chain of early returns: no
 * network, skipped, preconfigured path, unhealthy evidence, fully verified, existing-router setup,
 * and finally a verifying fallback. Filtering and custody statuses come from per-network override
 * strings when non-blank, else from the nested filtering and custody objects. Because each check
 * returns at once, reordering them changes which state wins when several conditions hold together.
 */
package com.callebex.agent

fun selectRouterOnboardingModel(
    skipped: Boolean,
    loading: Boolean,
    loadFailed: Boolean,
    homeNetworks: List<HomeNetwork>
): RouterOnboardingModel {
    // Prefers the first network whose lifecycle is active or enrolled, else the first in the list,
    // so a list holding only a revoked network still yields it; only an empty list gives null.
    val active = homeNetworks.firstOrNull { it.lifecycleStatus == "active" || it.lifecycleStatus == "enrolled" }
        ?: homeNetworks.firstOrNull()
    if (active == null) {
        // With no network, skipped wins even over loadFailed.
        return if (skipped) {
            RouterOnboardingModel(
                state = RouterOnboardingState.Skipped,
                activeHomeNetwork = null,
                title = "Router protection skipped",
                detail = "Home-network router protection is optional. Phone protection still covers this device wherever it goes."
            )
        } else {
            // A failed load must not read as NotStarted, because a linked router may exist but was
            // not seen.
            if (loadFailed) {
                RouterOnboardingModel(
                    state = RouterOnboardingState.NeedsAttention,
                    activeHomeNetwork = null,
                    title = "Router status could not be checked",
                    detail = "CalleBex could not verify whether a home router is already linked. Refresh router status before deciding to skip or start setup."
                )
            } else {
                // Loading and idle share the same detail text; only the state and title differ.
                RouterOnboardingModel(
                    state = if (loading) RouterOnboardingState.Verifying else RouterOnboardingState.NotStarted,
                    activeHomeNetwork = null,
                    title = if (loading) "Checking router protection" else "Add home router protection",
                    detail = "Optional: add an existing home router as a defense-in-depth layer for devices on the home LAN."
                )
            }
        }
    }

    // A null or blank override falls back to the nested status; for example, an override of ""
    // with a nested status of "verified" yields "verified".
    val effectiveFilteringStatus = active.filterConfigurationStatus?.takeIf { it.isNotBlank() } ?: active.filtering.status
    val effectiveCustodyStatus = active.custodyStatus?.takeIf { it.isNotBlank() } ?: active.custody.status
    // Skip is honoured unless the network is fully healthy under the same three conditions as the
    // healthy check below, so a verified, confirmed, in-scope network still reports Healthy when
    // skipped.
    if (
        skipped &&
        !(
            effectiveFilteringStatus == "verified" &&
                effectiveCustodyStatus == "confirmed" &&
                active.policyScope?.isKnownForSubject(active.subjectId) == true
        )
    ) {
        return RouterOnboardingModel(
            state = RouterOnboardingState.Skipped,
            activeHomeNetwork = active,
            title = "Router protection skipped",
            detail = "Home-network router protection is optional. Phone protection still covers this device wherever it goes."
        )
    }

    // This runs before the attention checks, so a preconfigured network with no current client
    // shows this state even if its statuses are failed or revoked.
    if (active.setupMode == "preconfigured_router" && active.currentAghClient == null) {
        return RouterOnboardingModel(
            state = RouterOnboardingState.ShippedRouterFuture,
            activeHomeNetwork = active,
            title = "Supported router path is not ready yet",
            detail = "A shipped or preconfigured router can be supported later. Use existing-router setup now if you want home-LAN filtering."
        )
    }

    // Any single flag forces NeedsAttention, including loadFailed when a network is present;
    // status strings must match exactly, slashes included.
    val needsAttention = active.lifecycleStatus == "revoked" ||
        active.lifecycleStatus == "archived" ||
        effectiveFilteringStatus == "failed" ||
        effectiveFilteringStatus == "revoked" ||
        effectiveCustodyStatus == "expired/recheck_needed" ||
        effectiveCustodyStatus == "revoked/unknown" ||
        loadFailed
    if (needsAttention) {
        return RouterOnboardingModel(
            state = RouterOnboardingState.NeedsAttention,
            activeHomeNetwork = active,
            title = "Router protection needs attention",
            detail = "Router setup exists, but filtering or custody evidence is not healthy. Recheck the router DNS setup and partner-held admin-password custody."
        )
    }

    // A null policyScope makes the safe call yield null, which is not true, so an unknown scope
    // blocks Healthy.
    val healthy = effectiveFilteringStatus == "verified" &&
        effectiveCustodyStatus == "confirmed" &&
        active.policyScope?.isKnownForSubject(active.subjectId) == true
    if (healthy) {
        return RouterOnboardingModel(
            state = RouterOnboardingState.Healthy,
            activeHomeNetwork = active,
            title = "Router protection is verified",
            detail = "The home router is bound, router-scope filtering and policy scope are verified, and partner-held admin-password custody is confirmed."
        )
    }

    // Reached only when the network is neither failing nor healthy; a present currentAghClient
    // with filtering still not_configured or pending means the router DNS steps remain.
    if (active.currentAghClient != null && (effectiveFilteringStatus == "not_configured" || effectiveFilteringStatus == "pending")) {
        return RouterOnboardingModel(
            state = RouterOnboardingState.ExistingRouterSetup,
            activeHomeNetwork = active,
            title = "Configure this home router",
            detail = "Use the router DNS instructions, then refresh when the router-scope filter self-test and custody confirmation are complete."
        )
    }

    // Every other combination lands here; for example, filtering verified with custody pending, or
    // filtering pending with no current client.
    return RouterOnboardingModel(
        state = RouterOnboardingState.Verifying,
        activeHomeNetwork = active,
        title = "Verifying router protection",
        detail = "CalleBex is waiting on backend evidence: bound router identity, router filter verification, policy scope, and custody confirmation."
    )
}
