/*
 * Top-level app destinations, each with a display label, a description and a navigation label that
 * defaults to the display label.
 */
package com.callebex.agent

enum class VowerDestination(
    val label: String,
    val description: String,
    val navLabel: String = label,
) {
    Today(
        label = "Today",
        description = "Daily dashboard, Scripture, and questionnaire",
    ),
    Messages(
        label = "Messages",
        description = "Partner conversations and follow-up",
    ),
    Partners(
        label = "Partners",
        description = "Named partners and group accountability",
    ),
    /**
     * Left out of the primary destination list.
     */
    Protection(
        label = "Protection",
        description = "Device setup, filter status, and planned offline windows",
    ),
    /**
     * Only entry whose navigation label differs, so navigation shows Review instead of Partner
     * View.
     */
    PartnerView(
        label = "Partner View",
        description = "Accountability dashboard for linked Vowers",
        navLabel = "Review",
    ),
    Settings(
        label = "Settings",
        description = "Account, subscription, notifications, whitelist, and deletion",
    );
}
