/*
 * Names what a setup button triggers. Each GuidedSetupAction has one required primary button and
 * may have a secondary one, each with its own kind.
 */
package com.callebex.agent

enum class GuidedSetupCtaKind {
    OpenSignIn,
    RestoreSession,
    ResetLocalEnrollment,
    AcceptDisclosure,
    RecheckEnrollment,
    RetryEnrollment,
    RefreshBillingStatus,
    OpenAlwaysOnSettings,
    ConfirmAlwaysOnVpn,
    RequestBatteryExemption,
    GrantNotifications,
    ActivateDeviceAdmin,
    OpenWorkaroundAppSettings,
    OpenSexSelector,
    OpenDateOfBirthPicker,
    OpenAccountability,
    RefreshAccountability,
    RunFilterSelfTest,
    StartExistingRouterSetup,
    RefreshRouterProtection,
    RequestRouterCustody,
    SkipRouterProtection,
    LoadDailyScripture,
    OpenQuestionnaire,
    OpenMessages,
    OpenPartnerView,
    OpenSetDisplayName,
    OpenDeviceNaming,
    /**
     * Because GuidedSetupCta.kind is not nullable, a button with nothing to trigger uses this
     * value.
     */
    None,
}
