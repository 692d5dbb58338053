/*
 * Enumerates seven sections, each with a display label and a one-line description. Declaration
 * order fixes each entry's ordinal and the order returned by entries and values().
 */
package com.callebex.agent

/**
 * Every entry's label equals its constant name, so name and label agree only while that holds.
 */
enum class PartnerViewSection(
    val label: String,
    val description: String,
) {
    Overview(
        label = "Overview",
        description = "Selected Vower status and follow-up priorities",
    ),
    Answers(
        label = "Answers",
        description = "Daily answers, missed check-ins, notes, and edited markers",
    ),
    Alerts(
        label = "Alerts",
        description = "Protection alerts and recovery timeline",
    ),
    Protection(
        label = "Protection",
        description = "Device, DNS filter, heartbeat, and warning detail",
    ),
    Whitelist(
        label = "Whitelist",
        description = "Partner-visible whitelist requests and decisions",
    ),
    Offline(
        label = "Offline",
        description = "Expected offline windows declared by the Vower",
    ),
    Messages(
        label = "Messages",
        description = "In-product message context and reply action",
    ),
}
