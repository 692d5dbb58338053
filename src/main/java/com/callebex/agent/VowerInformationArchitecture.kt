package com.callebex.agent

object VowerInformationArchitecture {
    /**
     * Protection is left out of the primary list.
     */
    val primaryDestinations: List<VowerDestination> = listOf(
        VowerDestination.Today,
        VowerDestination.Messages,
        VowerDestination.Partners,
        VowerDestination.PartnerView,
        VowerDestination.Settings,
    )

    val settingsSections: List<VowerSettingSection> = VowerSettingSection.entries

    /**
     * Advanced info is excluded here and is reached from Advanced diagnostics instead.
     */
    val topLevelSettingsSections: List<VowerSettingSection> = VowerSettingSection.entries
        .filterNot { it == VowerSettingSection.SupportDiagnostics }

    val partnerViewSections: List<PartnerViewSection> = PartnerViewSection.entries
}
