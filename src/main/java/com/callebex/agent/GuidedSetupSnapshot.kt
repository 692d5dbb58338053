/*
 * Holds the state of a guided device setup as one immutable value, covering sign-in and session,
 * the monitoring disclosure, enrollment, billing, DNS filtering and always-on VPN, system
 * permissions, profile details, partner and group links, router onboarding, scripture and
 * questionnaire data, and unread partner messages.
 */
package com.callebex.agent

/**
 * As a data class, two snapshots with equal fields compare equal, and copy() can change single
 * fields. Fields with defaults start as false, NotRequested or Skipped when a caller leaves them
 * out; every other field must be passed.
 */
data class GuidedSetupSnapshot(
    val isAuthenticated: Boolean,
    val sessionExpired: Boolean = false,
    val monitoringDisclosureAccepted: Boolean,
    val accountSubjectMismatch: Boolean = false,
    val enrollmentState: GuidedEnrollmentState,
    val billingVerified: Boolean = false,
    val billingState: GuidedRemoteDataState = GuidedRemoteDataState.NotRequested,
    val dnsFilterOn: Boolean,
    val alwaysOnVpnAcknowledged: Boolean,
    val batteryExemption: GuidedRequirementState,
    val notificationPermission: GuidedRequirementState,
    val deviceAdmin: GuidedRequirementState,
    val workaroundAppCount: Int,
    val sexCaptured: Boolean = false,
    val dobCaptured: Boolean = false,
    val minorRequiresGuardian: Boolean = false,
    val accountabilityDataState: GuidedRemoteDataState,
    val hasNamedPartner: Boolean,
    val hasGroupMembership: Boolean,
    val hasPendingPartnerInvite: Boolean = false,
    val filterSelfTestPassed: Boolean,
    val routerOnboardingState: RouterOnboardingState = RouterOnboardingState.Skipped,
    val scriptureState: GuidedRemoteDataState,
    val questionnaireState: GuidedRemoteDataState,
    val questionnaireSubmitted: Boolean,
    val questionnaireOverdue: Boolean = false,
    val unreadPartnerMessageCount: Int,
    val selfPartnerRecordLinked: Boolean,
    val displayNameSet: Boolean = false,
    val deviceNamed: Boolean = false
)
