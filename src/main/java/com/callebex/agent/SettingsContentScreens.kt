package com.callebex.agent

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.callebex.agent.ui.AvCard

// TEMPORARY, settings worktree only: another helper writes this file; the lead takes their version at merge.
@Composable
internal fun MainActivity.WhitelistSettingsScreen() =
    AvCard(title = VowerSettingsDestination.Whitelist.label) { Text(VowerSettingsDestination.Whitelist.detail) }

@Composable
internal fun MainActivity.BlockedDomainsSettingsScreen() =
    AvCard(title = VowerSettingsDestination.SearchPolicy.label) { Text(VowerSettingsDestination.SearchPolicy.detail) }

@Composable
internal fun MainActivity.SavedScriptureSettingsScreen() =
    AvCard(title = VowerSettingsDestination.SavedScripture.label) { Text(VowerSettingsDestination.SavedScripture.detail) }
