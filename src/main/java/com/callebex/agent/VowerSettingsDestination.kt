/*
 * Settings screens, each with a label and a one-line description. Every VowerSettingSection maps
 * to one of these except General, which no section references; some labels and details differ from
 * the section wording that search runs against.
 */
package com.callebex.agent

enum class VowerSettingsDestination(
    val label: String,
    val detail: String,
) {
    General(
        label = "Settings",
        detail = "Account controls and links to deeper Settings areas."
    ),
    /**
     * Detail is identical to the AccountLogin section's detail.
     */
    Account(
        label = "Account and login",
        detail = "Name, email, password reset, session, and sign out."
    ),
    Subscription(
        label = "Subscription",
        detail = "Trial/subscription status and web payment setup instructions."
    ),
    Notifications(
        label = "Notifications",
        detail = "Android push registration plus push/email reminder preferences."
    ),
    /**
     * Detail omits the self partner view that the Partners section lists.
     */
    Partners(
        label = "Partners",
        detail = "Linked partners, pending invites, and named-partner nudges."
    ),
    /**
     * Declared right after Partners, whereas VowerSettingSection lists GroupAccountability near
     * the end, after SavedScripture.
     */
    GroupAccountability(
        label = "Group accountability",
        detail = "Anonymous same-gender fallback group membership, messages, and safety controls.",
    ),
    Devices(
        label = "Devices",
        detail = "This phone, old enrolled devices, and device retirement."
    ),
    RouterGuide(
        label = "Router setup guide",
        detail = "Re-open the home-router protection setup guide and help links."
    ),
    PlannedOffline(
        label = "Planned offline",
        detail = "Expected travel, flight, or dead-zone windows that partners can see."
    ),
    Whitelist(
        label = "Whitelist",
        detail = "Vower site requests plus partner-visible approval state."
    ),
    SearchPolicy(
        label = "Blocked domains",
        detail = "Personal blacklist, developer recommendations, and search-engine policy status."
    ),
    SavedScripture(
        label = "Saved Scripture",
        detail = "Saved passages for memorization and today's Scripture controls.",
    ),
    AccountDeletion(
        label = "Account deletion",
        detail = "Delayed account deletion, recovery window, and partner notice."
    ),
    /**
     * Shares its label with the DevicesProtection section title, not with any section named
     * AdvancedProtection.
     */
    AdvancedProtection(
        label = "Advanced diagnostics",
        detail = "Protection setup controls and concise status."
    ),
    /**
     * Target of SupportDiagnostics, the one section left out of topLevelSettingsSections.
     */
    AdvancedInfo(
        label = "Advanced info",
        detail = "Wake history, heartbeat send detail, network snapshots, and support identifiers."
    );
}
