/*
 * Checks the pure rules behind Settings: section search, the router onboarding state chosen from
 * local flags and home networks, and the conversion of typed offline times to UTC instants.
 * network builds a HomeNetwork for subject s1, with parameters only for the fields the state
 * selection reads. state passes the flags and networks to selectRouterOnboardingModel and returns
 * only the resulting state.
 */
package com.callebex.agent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the Settings screens rest on: search matching, router onboarding states, offline times. */
class SettingsRulesTest {
    /**
     * Keeps the top-level sections that match the query, in their original order.
     */
    private fun found(query: String) =
        VowerInformationArchitecture.topLevelSettingsSections.filter { it.matchesSettingsQuery(query) }

    @Test fun searchMatchesTitleAndDetailAcrossTheirJoin() {
        // A blank query matches every section.
        assertEquals(VowerInformationArchitecture.topLevelSettingsSections, found("   "))
        // Case is ignored, and the words may come from the title and the detail together.
        assertEquals(listOf(VowerSettingSection.AccountLogin), found("LOGIN name"))
        assertEquals(listOf(VowerSettingSection.RouterGuide), found(" router setup "))
        // Advanced info is not a top-level section, so nothing matches.
        assertEquals(emptyList<VowerSettingSection>(), found("Advanced info"))
    }

    private fun network(
        filtering: String = "not_configured",
        custody: String = "not_requested",
        lifecycle: String = "active",
        setupMode: String = "existing_router_manual",
        client: Boolean = true,
        scopeSubject: String = "s1",
    ) = HomeNetwork(
        "hn1", "s1", "Home router", setupMode, null, lifecycle, custody, filtering,
        RouterCurrentAghClient("c", "agh", "router", "pending", "").takeIf { client },
        RouterPolicyScope("subject", scopeSubject, "subject", "subject", "not_supported"),
        RouterCoverageBoundary("home_lan", ""),
        RouterCustody("", "", false, null, null, null, null, null),
        RouterFiltering("", "", null, emptyList(), emptyList()),
        "", "",
    )

    /**
     * networks is a vararg after parameters with defaults, so callers pass it by name with
     * arrayOf.
     */
    private fun state(skipped: Boolean = false, loading: Boolean = false, failed: Boolean = false, vararg networks: HomeNetwork) =
        selectRouterOnboardingModel(skipped, loading, failed, networks.toList()).state

    @Test fun routerModelStates() {
        assertEquals(RouterOnboardingState.NotStarted, state())
        assertEquals(RouterOnboardingState.Verifying, state(loading = true))
        assertEquals(RouterOnboardingState.NeedsAttention, state(failed = true))
        // Skipped wins over a failed load.
        assertEquals(RouterOnboardingState.Skipped, state(skipped = true, failed = true))
        assertEquals(RouterOnboardingState.ExistingRouterSetup, state(networks = arrayOf(network())))
        assertEquals(RouterOnboardingState.Verifying, state(networks = arrayOf(network(filtering = "verified", custody = "requested"))))
        val healthy = network(filtering = "verified", custody = "confirmed")
        assertEquals(RouterOnboardingState.Healthy, state(networks = arrayOf(healthy)))
        // A healthy network wins over the skipped flag, but the skipped flag wins over a network
        // that is still being set up.
        assertEquals(RouterOnboardingState.Healthy, state(skipped = true, networks = arrayOf(healthy)))
        assertEquals(RouterOnboardingState.Skipped, state(skipped = true, networks = arrayOf(network())))
        // Verified filtering and confirmed custody are not enough when the policy scope names a
        // subject other than s1.
        assertEquals(RouterOnboardingState.Verifying, state(networks = arrayOf(network("verified", "confirmed", scopeSubject = "other"))))
        assertEquals(RouterOnboardingState.NeedsAttention, state(networks = arrayOf(network(custody = "expired/recheck_needed"))))
        // A failed load wins over a healthy network.
        assertEquals(RouterOnboardingState.NeedsAttention, state(failed = true, networks = arrayOf(healthy)))
        assertEquals(
            RouterOnboardingState.ShippedRouterFuture,
            state(networks = arrayOf(network(lifecycle = "revoked", setupMode = "preconfigured_router", client = false))),
        )
    }

    @Test fun plannedOfflineTimesAreUtcOrRefused() {
        // Surrounding spaces are trimmed, and the result carries milliseconds and a Z suffix.
        assertEquals("2026-03-01T09:05:00.000Z", plannedOfflineIso(" 2026-03-01", "09:05 "))
        // A day that does not exist in its month gives null rather than rolling over to the next
        // month.
        assertNull(plannedOfflineIso("2026-02-30", "09:00"))
        // Only HH:MM times are accepted.
        assertNull(plannedOfflineIso("2026-03-01", "9am"))
    }
}
