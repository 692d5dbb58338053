/*
 * Fixed lists of primary destinations, settings sections and partner-view sections, plus a
 * case-insensitive filter matching a query against a section's title and detail.
 */
package com.callebex.agent

object VowerInformationArchitecture {
    val primaryDestinations: List<VowerDestination> = listOf(
        VowerDestination.Today,
        VowerDestination.Messages,
        VowerDestination.Partners,
        VowerDestination.PartnerView,
        VowerDestination.Settings,
    )

    val settingsSections: List<VowerSettingSection> = VowerSettingSection.entries

    /**
     * Every section except SupportDiagnostics, in enum declaration order.
     */
    val topLevelSettingsSections: List<VowerSettingSection> = VowerSettingSection.entries
        .filterNot { it == VowerSettingSection.SupportDiagnostics }

    val partnerViewSections: List<PartnerViewSection> = PartnerViewSection.entries
}

fun VowerSettingSection.matchesSettingsQuery(query: String): Boolean {
    val normalizedQuery = query.trim()
    // A blank or whitespace-only query matches every section.
    if (normalizedQuery.isEmpty()) return true
    return "${title} ${detail}".contains(normalizedQuery, ignoreCase = true)
}
