/*
 * Wraps one GroupSafetyReport so it can be returned as a single result.
 */
package com.callebex.agent

data class GroupSafetyReportResult(
    val report: GroupSafetyReport,
)
