package com.callebex.agent

import androidx.compose.runtime.Composable

/** The Partners destination. */
@Composable
internal fun MainActivity.PartnersScreen() {
    DestinationSummary(VowerDestination.Partners)
}

// TEMPORARY, settings worktree only (the lead drops these at merge): the partners helper writes the real ones.
@Composable internal fun MainActivity.PartnersSettingsScreen() = DestinationSummary(VowerDestination.Partners)
@Composable internal fun MainActivity.GroupAccountabilitySettingsScreen() = DestinationSummary(VowerDestination.Partners)
