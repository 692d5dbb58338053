/*
 * Result of selectRouterOnboardingModel: a state, the chosen network or null, and display text.
 */
package com.callebex.agent

data class RouterOnboardingModel(
    val state: RouterOnboardingState,
    val activeHomeNetwork: HomeNetwork?,
    val title: String,
    val detail: String
)
