package com.callebex.agent

import androidx.compose.runtime.Composable

/** The Partners destination. */
@Composable
internal fun MainActivity.PartnersScreen() {
    DestinationSummary(VowerDestination.Partners)
}
