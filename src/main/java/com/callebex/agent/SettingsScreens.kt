package com.callebex.agent

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.callebex.agent.ui.AvCard

/** The Settings destination's general screen. */
@Composable
internal fun MainActivity.SettingsGeneralScreen() {
    DestinationSummary(VowerDestination.Settings)
}

/** One Settings subflow screen. */
@Composable
internal fun MainActivity.SettingsDestinationScreen(destination: VowerSettingsDestination) {
    when (destination) {
        VowerSettingsDestination.Whitelist -> WhitelistSettingsScreen()
        VowerSettingsDestination.SearchPolicy -> BlockedDomainsSettingsScreen()
        VowerSettingsDestination.SavedScripture -> SavedScriptureSettingsScreen()
        else -> AvCard(title = destination.label) { Text(destination.detail) }
    }
}
