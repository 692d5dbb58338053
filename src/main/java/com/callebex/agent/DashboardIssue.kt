package com.callebex.agent

import com.callebex.agent.ui.AvStatusKind

/**
 * One concrete, actionable home-screen issue: what is wrong (label/detail),
 * where in-app resolves it ([destination]), and a resolve [action].
 */
internal data class DashboardIssue(
    val label: String,
    val detail: String,
    val kind: AvStatusKind = AvStatusKind.Warning,
    val destination: VowerDestination,
    val action: IssueAction,
    // Optional Today focus for this issue; null when none applies.
    val todayFocus: TodayFocus? = null,
    // Optional partner view section for this issue; null when none applies.
    val partnerSection: PartnerViewSection? = null,
)
