/*
 * Settings entries, each pairing a searchable title and detail with the destination and settings
 * screen it opens. Declaration order is the order settingsSections and topLevelSettingsSections
 * expose, and matchesSettingsQuery matches against the title and detail text here, so rewording an
 * entry changes which queries find it.
 */
package com.callebex.agent

/**
 * Every entry below sets destination to Settings and supplies a settingsDestination, so the null
 * default is never used by these entries.
 */
enum class VowerSettingSection(
    val title: String,
    val detail: String,
    val destination: VowerDestination,
    val settingsDestination: VowerSettingsDestination? = null,
) {
    AccountLogin(
        title = "Account and login",
        detail = "Name, email, password reset, session, and sign out.",
        destination = VowerDestination.Settings,
        settingsDestination = VowerSettingsDestination.Account,
    ),
    /**
     * Detail speaks of Android billing guidance, while the Subscription destination's detail
     * mentions web payment setup instructions.
     */
    Subscription(
        title = "Subscription status",
        detail = "Trial/subscription state and status-only Android billing guidance.",
        destination = VowerDestination.Settings,
        settingsDestination = VowerSettingsDestination.Subscription,
    ),
    Notifications(
        title = "Notifications",
        detail = "Android push registration, web push/email preferences, and accountability email notice.",
        destination = VowerDestination.Settings,
        settingsDestination = VowerSettingsDestination.Notifications,
    ),
    /**
     * Adds self partner view to the detail, so a query for that phrase finds this section.
     */
    Partners(
        title = "Partners",
        detail = "Linked partners, pending invites, self partner view, and named-partner nudges.",
        destination = VowerDestination.Settings,
        settingsDestination = VowerSettingsDestination.Partners,
    ),
    Devices(
        title = "Devices",
        detail = "This phone, old enrolled devices, and device retirement.",
        destination = VowerDestination.Settings,
        settingsDestination = VowerSettingsDestination.Devices,
    ),
    RouterGuide(
        title = "Router setup guide",
        detail = "Re-open the home-router protection setup guide and help links.",
        destination = VowerDestination.Settings,
        settingsDestination = VowerSettingsDestination.RouterGuide,
    ),
    /**
     * Entry name and target differ: it is titled Advanced diagnostics and opens
     * AdvancedProtection; a query for diagnostics also matches SupportDiagnostics through its
     * detail.
     */
    DevicesProtection(
        title = "Advanced diagnostics",
        detail = "Device enrollment, DNS filter, Always-on VPN, battery, device admin, notifications, and workaround apps.",
        destination = VowerDestination.Settings,
        settingsDestination = VowerSettingsDestination.AdvancedProtection,
    ),
    PlannedOffline(
        title = "Planned offline windows",
        detail = "Expected travel, flight, or dead-zone windows that partners can see.",
        destination = VowerDestination.Settings,
        settingsDestination = VowerSettingsDestination.PlannedOffline,
    ),
    Whitelist(
        title = "Whitelist",
        detail = "Vower site requests plus partner-visible approval state.",
        destination = VowerDestination.Settings,
        settingsDestination = VowerSettingsDestination.Whitelist,
    ),
    /**
     * Opens SearchPolicy, labelled Blocked domains; the query blocked-domain matches this title,
     * but blocked domains matches neither title nor detail.
     */
    AdultSearchPolicy(
        title = "Blocked-domain and search policy",
        detail = "Add personal blacklist entries, recommend adult-content domains, and review the enforced search-engine policy controls.",
        destination = VowerDestination.Settings,
        settingsDestination = VowerSettingsDestination.SearchPolicy,
    ),
    SavedScripture(
        title = "Saved Scripture",
        detail = "Saved passages for memorization and the daily Scripture surface.",
        destination = VowerDestination.Settings,
        settingsDestination = VowerSettingsDestination.SavedScripture,
    ),
    GroupAccountability(
        title = "Group accountability",
        detail = "Anonymous same-gender fallback group membership, messages, and safety controls.",
        destination = VowerDestination.Settings,
        settingsDestination = VowerSettingsDestination.GroupAccountability,
    ),
    /**
     * Detail adds deletion reason, which the AccountDeletion destination's detail does not
     * mention.
     */
    AccountDeletion(
        title = "Account deletion",
        detail = "Delayed account deletion, recovery window, partner notice, and deletion reason.",
        destination = VowerDestination.Settings,
        settingsDestination = VowerSettingsDestination.AccountDeletion,
    ),
    /**
     * Excluded from topLevelSettingsSections but kept in settingsSections; its detail contains
     * Advanced diagnostics, so that query matches both this entry and DevicesProtection.
     */
    SupportDiagnostics(
        title = "Advanced info",
        detail = "Wake history, heartbeat send detail, network snapshots, and support identifiers stay behind Advanced diagnostics.",
        destination = VowerDestination.Settings,
        settingsDestination = VowerSettingsDestination.AdvancedInfo,
    );
}
