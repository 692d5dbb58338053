/*
 * Names the kind of each guided setup step, held in GuidedSetupAction.kind. The enum carries no
 * data of its own.
 */
package com.callebex.agent

    enum class GuidedSetupActionKind {
        SignIn,
        RestoreSession,
        AcceptMonitoringDisclosure,
        FixAccountSubjectMismatch,
        WaitForAutomaticEnrollment,
        RetryAutomaticEnrollment,
        VerifyBillingStatus,
        StartDnsFilterAutomatically,
        AcknowledgeAlwaysOnVpn,
        RequestBatteryExemption,
        GrantNotifications,
        ActivateDeviceAdmin,
        RemoveWorkaroundApps,
        CaptureSex,
        CaptureDateOfBirth,
        InvitePartnerOrJoinGroup,
        AwaitingPartnerAcceptance,
        RunFilterSelfTest,
        SetupRouterProtection,
        LoadDailyScripture,
        CompleteQuestionnaire,
        ReadPartnerMessages,
        OpenSelfPartnerRecord,
        SetDisplayName,
        NameThisDevice,
        /**
         * Because kind is not nullable, a finished setup is still expressed as an action, using
         * this value.
         */
        Complete,
    }
