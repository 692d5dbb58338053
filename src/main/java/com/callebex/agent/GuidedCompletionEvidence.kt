/*
 * Lists the facts a guided setup step can cite as proof of completion, through
 * GuidedSetupAction.completionEvidence. The enum carries no data or logic.
 */
package com.callebex.agent

/**
 * A step holds a List of these, so it can cite several entries, and one entry can appear in many
 * steps.
 */
enum class GuidedCompletionEvidence {
    AuthenticatedSession,
    MonitoringDisclosureAccepted,
    AccountMatchesEnrolledVower,
    CompleteEnrollmentIds,
    BillingVerified,
    VpnTunnelUp,
    AlwaysOnAcknowledged,
    BatteryExemptOrUnavailable,
    NotificationPermissionGrantedOrUnavailable,
    DeviceAdminActiveOrUnavailable,
    NoWorkaroundAppsFound,
    SexCaptured,
    DateOfBirthCaptured,
    PartnerOrGroupLinked,
    PartnerInvitePending,
    FilterSelfTestPassed,
    RouterProtectionVerifiedOrSkipped,
    DailyScriptureLoaded,
    QuestionnaireSubmitted,
    NoUnreadPartnerMessages,
    SelfPartnerRecordLinked,
    DisplayNameSet,
    DeviceNamed,
}
