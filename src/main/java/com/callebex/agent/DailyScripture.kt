/*
 * Bundles one day's scripture: its date string, an optional theme and the passage.
 */
package com.callebex.agent

data class DailyScripture(
    val date: String,
    val theme: String?,
    val passage: ScripturePassage,
)
