/*
 * Five plain outcomes for a setup requirement, carrying no data or logic.
 */
package com.callebex.agent

enum class GuidedRequirementState { Satisfied, NeedsAction, Denied, Unavailable, Unknown }
