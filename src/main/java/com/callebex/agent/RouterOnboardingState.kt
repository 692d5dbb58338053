/*
 * States chosen by selectRouterOnboardingModel; it picks one by check order, not by enum order.
 */
package com.callebex.agent

enum class RouterOnboardingState {
    NotStarted,
    Skipped,
    ExistingRouterSetup,
    ShippedRouterFuture,
    Verifying,
    Healthy,
    NeedsAttention
}
