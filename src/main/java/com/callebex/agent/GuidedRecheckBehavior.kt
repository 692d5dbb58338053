/*
 * Values for GuidedSetupAction.recheckBehavior; no data or logic is attached.
 */
package com.callebex.agent

enum class GuidedRecheckBehavior {
    ImmediateAfterAction,
    AfterApiResult,
    OnResume,
    ManualRefresh,
    None,
}
