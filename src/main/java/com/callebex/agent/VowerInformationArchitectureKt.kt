package com.callebex.agent

/**
 * A blank or whitespace-only query matches every section.
 */
fun VowerSettingSection.matchesSettingsQuery(query: String): Boolean {
    val normalizedQuery = query.trim()
    if (normalizedQuery.isEmpty()) return true
    // Title and detail are joined by a space and matched case-insensitively, so a query can span
    // both, e.g. "sign out" or "login name".
    return "${title} ${detail}".contains(normalizedQuery, ignoreCase = true)
}
