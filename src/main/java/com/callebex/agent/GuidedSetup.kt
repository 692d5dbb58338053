/*
 * Chooses the single guided-setup step to show next from a GuidedSetupSnapshot of account,
 * enrollment, device-permission, accountability and daily-flow state. selectGuidedSetupAction
 * walks the snapshot through an ordered chain of conditions and returns the first unmet step as a
 * GuidedSetupAction. Each action also carries a count of how many of 22 checks pass, which
 * guidedProgress computes separately. toSurfaceModel then flattens the action into display text
 * and flags, while small helpers turn permission and remote-load states into "must the user act"
 * and blocking messages. The two enrollment helpers at the top decide whether a failed automatic
 * enrollment may be retried and whether its error text looks transient.
 */
package com.callebex.agent

/**
 * Cap on automatic enrollment tries. automaticEnrollmentRetryAllowed uses a strict less-than, so
 * counts 0, 1 and 2 allow another try and 3 or more do not; a negative count also allows one.
 */
const val MAX_AUTOMATIC_ENROLLMENT_ATTEMPTS = 3

/**
 * Whether another automatic enrollment attempt may run after [attempts] tries.
 */
fun automaticEnrollmentRetryAllowed(attempts: Int): Boolean = attempts < MAX_AUTOMATIC_ENROLLMENT_ATTEMPTS

/**
 * Heuristic classification of an enrollment error message: connection, timeout, DNS, I/O,
 * HTTP 5xx and HTTP 429 failures are treated as transient and therefore recoverable.
 */
fun enrollmentFailureIsRecoverable(error: String?): Boolean {
    // Null becomes an empty string, and lowercasing makes every match below case-insensitive, so
    // "Connection Reset" and "connection reset" classify the same.
    val lowered = error.orEmpty().lowercase()
    // An empty, null or whitespace-only message counts as not recoverable, so an error with no
    // text never takes the transient-failure path.
    if (lowered.isBlank()) return false
    // Each entry is matched as a plain substring anywhere in the message, not as a whole word, so
    // a short entry such as "host" or "connection" matches any longer message that merely contains
    // it. Entries are lowercase so they line up with the lowered text.
    val transientNeedles = listOf(
        "timeout",
        "timed out",
        "unable to resolve",
        "failed to connect",
        "connection",
        "unreachable",
        "network",
        "no address",
        "socket",
        "nonce:",
        "i/o",
        "ioexception",
        "host",
    )
    // Substring checks run before the status-code checks, so a message containing any entry
    // returns true whatever HTTP code it also mentions.
    if (transientNeedles.any { lowered.contains(it) }) return true
    // Matches the literal text "http " followed by 5 and two digits anywhere in the message. For
    // example, "HTTP 503 Service Unavailable" lowers to "http 503 ..." and matches, while "HTTP
    // 404 Not Found" matches neither this nor the 429 check and falls through to false.
    if (Regex("http 5\\d\\d").containsMatchIn(lowered)) return true
    // 429 is the only 4xx status treated as transient; other client errors return false unless
    // their text hit an entry above.
    if (lowered.contains("http 429")) return true
    return false
}

/**
 * Maps three permission flags to a requirement state with fixed precedence: unavailable wins over
 * everything, then granted, then denied. So unavailable=false, granted=true, denied=true yields
 * Satisfied, and this mapping never yields NeedsAction.
 */
fun guidedNotificationRequirementState(
    unavailable: Boolean,
    granted: Boolean,
    denied: Boolean,
): GuidedRequirementState = when {
    unavailable -> GuidedRequirementState.Unavailable
    granted -> GuidedRequirementState.Satisfied
    // With all three flags false the else gives Unknown. requiresUserAction counts Unknown as
    // needing action and blockingCopy gives it the "could not be verified" text, so an unreadable
    // permission still holds setup at its step.
    denied -> GuidedRequirementState.Denied
    else -> GuidedRequirementState.Unknown
}

/**
 * Builds the model with positional arguments, so each value binds by GuidedSetupSurfaceModel's
 * constructor order, and reordering either side can swap same-typed string fields. The progress
 * line reads, for example, "7 of 22 setup checks complete.". A null secondary CTA becomes an empty
 * list, an empty evidence list gives an empty string, and the final flag is true only for the
 * Complete kind.
 */
fun GuidedSetupAction.toSurfaceModel(): GuidedSetupSurfaceModel = GuidedSetupSurfaceModel(
    title,
    whyItMatters,
    "${progress.completed} of ${progress.total} setup checks complete.",
    primaryCta,
    listOfNotNull(secondaryCta),
    completionEvidence.joinToString("; ") { it.displayLabel() },
    blockingErrorCopy,
    kind == GuidedSetupActionKind.Complete,
)

/**
 * The when is evaluated top to bottom and stops at the first true condition, so branch order is
 * the priority order, and moving a branch changes which step users see first. When no condition
 * holds, the else returns Complete with no evidence and recheck behavior None.
 */
fun selectGuidedSetupAction(snapshot: GuidedSetupSnapshot): GuidedSetupAction {
    // Computed once before branching, so every returned action, Complete included, carries the
    // same completed/total count for this snapshot, whichever branch wins.
    val progress = snapshot.guidedProgress()
    return when {
        // An unauthenticated snapshot returns here regardless of every other field, including
        // sessionExpired.
        !snapshot.isAuthenticated -> action(
            progress = progress,
            kind = GuidedSetupActionKind.SignIn,
            title = "Sign in to CalleBex",
            whyItMatters = "CalleBex needs your account before it can enroll this phone or show partner-visible accountability data.",
            primaryCta = GuidedSetupCta("Sign in", GuidedSetupCtaKind.OpenSignIn),
            targetDestination = VowerDestination.Settings,
            completionEvidence = listOf(GuidedCompletionEvidence.AuthenticatedSession),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
        )
        // Reached only when authenticated, so an expired session is treated as a restore rather
        // than a first sign-in. Progress counts both cases as the same failed check.
        snapshot.sessionExpired -> action(
            progress = progress,
            kind = GuidedSetupActionKind.RestoreSession,
            title = "Sign in again",
            whyItMatters = "Your session expired, so CalleBex cannot refresh protection, partners, messages, or daily check-in data.",
            primaryCta = GuidedSetupCta("Restore session", GuidedSetupCtaKind.RestoreSession),
            targetDestination = VowerDestination.Settings,
            completionEvidence = listOf(GuidedCompletionEvidence.AuthenticatedSession),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
            blockingErrorCopy = "Session expired. Sign in again before continuing setup.",
        )
        // Every enrollment and device step sits below this branch, so none is offered until the
        // disclosure is accepted. Unlike the account steps, it rechecks ImmediateAfterAction
        // rather than AfterApiResult.
        !snapshot.monitoringDisclosureAccepted -> action(
            progress = progress,
            kind = GuidedSetupActionKind.AcceptMonitoringDisclosure,
            title = "Accept monitoring disclosure",
            whyItMatters = "CalleBex reports protection and accountability activity to linked partners, so consent must be explicit before setup continues.",
            primaryCta = GuidedSetupCta("Accept disclosure", GuidedSetupCtaKind.AcceptDisclosure),
            targetDestination = VowerDestination.Settings,
            completionEvidence = listOf(GuidedCompletionEvidence.MonitoringDisclosureAccepted),
            recheckBehavior = GuidedRecheckBehavior.ImmediateAfterAction,
        )
        // Checked before any enrollment branch, so no enrollment step is offered while the
        // accounts differ. It offers two exits: the primary CTA reuses the RestoreSession kind,
        // and the secondary CTA resets local enrollment.
        snapshot.accountSubjectMismatch -> action(
            progress = progress,
            kind = GuidedSetupActionKind.FixAccountSubjectMismatch,
            title = "Use the account that enrolled this phone",
            whyItMatters = "This phone is tied to a different Vower profile, so CalleBex cannot safely mix this account with the enrolled device.",
            primaryCta = GuidedSetupCta("Sign out and use original account", GuidedSetupCtaKind.RestoreSession),
            targetDestination = VowerDestination.Settings,
            completionEvidence = listOf(GuidedCompletionEvidence.AccountMatchesEnrolledVower),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
            secondaryCta = GuidedSetupCta("Reset this phone and re-enroll", GuidedSetupCtaKind.ResetLocalEnrollment),
            blockingErrorCopy = "This signed-in account does not match the Vower profile enrolled on this phone. Sign out and use the account that enrolled this phone, or reset this phone's local enrollment and pair it again with this account.",
        )
        // The four enrollment branches cover Pending, RecoverableFailure, Failed and NotStarted,
        // and any other value, Enrolled included, falls through to billing. Pending offers a
        // recheck CTA rather than a retry.
        snapshot.enrollmentState == GuidedEnrollmentState.Pending -> action(
            progress = progress,
            kind = GuidedSetupActionKind.WaitForAutomaticEnrollment,
            title = "Automatic enrollment is running",
            whyItMatters = "CalleBex is pairing this phone to your account so protection and heartbeat reports come from the right device.",
            primaryCta = GuidedSetupCta("Recheck enrollment", GuidedSetupCtaKind.RecheckEnrollment),
            targetDestination = VowerDestination.Protection,
            completionEvidence = listOf(GuidedCompletionEvidence.CompleteEnrollmentIds),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
        )
        // RecoverableFailure and Failed build the same kind, title, CTA and evidence and differ
        // only in their blocking text.
        snapshot.enrollmentState == GuidedEnrollmentState.RecoverableFailure -> action(
            progress = progress,
            kind = GuidedSetupActionKind.RetryAutomaticEnrollment,
            title = "Retry automatic enrollment",
            whyItMatters = "This phone must be enrolled before DNS filtering, partner status, or heartbeat reporting can be trusted.",
            primaryCta = GuidedSetupCta("Retry enrollment", GuidedSetupCtaKind.RetryEnrollment),
            targetDestination = VowerDestination.Protection,
            completionEvidence = listOf(GuidedCompletionEvidence.CompleteEnrollmentIds),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
            blockingErrorCopy = "Enrollment hit a temporary network or server problem. CalleBex will keep retrying; tap retry to try again now.",
        )
        // This has the same kind as RecoverableFailure, so a consumer switching on kind alone
        // cannot tell the two failure states apart; only blockingErrorCopy differs.
        snapshot.enrollmentState == GuidedEnrollmentState.Failed -> action(
            progress = progress,
            kind = GuidedSetupActionKind.RetryAutomaticEnrollment,
            title = "Retry automatic enrollment",
            whyItMatters = "This phone must be enrolled before DNS filtering, partner status, or heartbeat reporting can be trusted.",
            primaryCta = GuidedSetupCta("Retry enrollment", GuidedSetupCtaKind.RetryEnrollment),
            targetDestination = VowerDestination.Protection,
            completionEvidence = listOf(GuidedCompletionEvidence.CompleteEnrollmentIds),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
            blockingErrorCopy = "Automatic enrollment failed. Check the network connection, then retry.",
        )
        // This reuses the WaitForAutomaticEnrollment kind of Pending, but its primary CTA is
        // RetryEnrollment, so tapping it starts enrollment instead of only rechecking.
        snapshot.enrollmentState == GuidedEnrollmentState.NotStarted -> action(
            progress = progress,
            kind = GuidedSetupActionKind.WaitForAutomaticEnrollment,
            title = "Enroll this phone automatically",
            whyItMatters = "Enrollment connects this phone to the Vower profile your partners will monitor.",
            primaryCta = GuidedSetupCta("Start automatic enrollment", GuidedSetupCtaKind.RetryEnrollment),
            targetDestination = VowerDestination.Protection,
            completionEvidence = listOf(GuidedCompletionEvidence.CompleteEnrollmentIds),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
        )
        // The CTA label switches to retry wording only when billingState is Error. The blocking
        // copy exists only for Error or Loading, so unverified billing whose data is NotRequested
        // or Ready shows this step with no error line.
        !snapshot.billingVerified -> action(
            progress = progress,
            kind = GuidedSetupActionKind.VerifyBillingStatus,
            title = "Verify billing status",
            whyItMatters = "CalleBex starts with a card-verified 30-day trial. Android stays status-only for Play compliance; payment setup happens on the web.",
            primaryCta = GuidedSetupCta(
                if (snapshot.billingState == GuidedRemoteDataState.Error) "Retry billing status" else "Refresh billing status",
                GuidedSetupCtaKind.RefreshBillingStatus,
            ),
            targetDestination = VowerDestination.Settings,
            completionEvidence = listOf(GuidedCompletionEvidence.BillingVerified),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
            blockingErrorCopy = snapshot.billingState.remoteBlockingCopy("Billing status"),
        )
        // The primary CTA kind is None, and the step rechecks on resume, so it clears only once
        // dnsFilterOn is true in a later snapshot.
        !snapshot.dnsFilterOn -> action(
            progress = progress,
            kind = GuidedSetupActionKind.StartDnsFilterAutomatically,
            title = "Starting DNS filter",
            whyItMatters = "CalleBex turns the filter on automatically. If Android asks for VPN consent, approve CalleBex to continue.",
            primaryCta = GuidedSetupCta("Continue", GuidedSetupCtaKind.None),
            targetDestination = VowerDestination.Today,
            completionEvidence = listOf(GuidedCompletionEvidence.VpnTunnelUp),
            recheckBehavior = GuidedRecheckBehavior.OnResume,
        )
        // The step clears only when the snapshot's acknowledgement flag is true; the secondary CTA
        // is the user's confirmation path, separate from opening settings.
        !snapshot.alwaysOnVpnAcknowledged -> action(
            progress = progress,
            kind = GuidedSetupActionKind.AcknowledgeAlwaysOnVpn,
            title = "Enable Always-on VPN",
            whyItMatters = "Always-on VPN helps Android restart CalleBex's filter after reboot or app updates.",
            primaryCta = GuidedSetupCta("Open Always-on settings", GuidedSetupCtaKind.OpenAlwaysOnSettings),
            targetDestination = VowerDestination.Today,
            completionEvidence = listOf(GuidedCompletionEvidence.AlwaysOnAcknowledged),
            recheckBehavior = GuidedRecheckBehavior.OnResume,
            secondaryCta = GuidedSetupCta("I turned Always-on on and left lockdown off", GuidedSetupCtaKind.ConfirmAlwaysOnVpn),
        )
        // The battery, notification and device-admin branches share one rule: they fire for
        // NeedsAction, Denied or Unknown, and the error line appears only for Denied or Unknown.
        // Satisfied and Unavailable pass, so a device without the feature is not held here.
        snapshot.batteryExemption.requiresUserAction() -> action(
            progress = progress,
            kind = GuidedSetupActionKind.RequestBatteryExemption,
            title = "Allow CalleBex battery access",
            whyItMatters = "Battery restrictions can stop background heartbeats and make partners see missing or stale protection status.",
            primaryCta = GuidedSetupCta("Request battery exemption", GuidedSetupCtaKind.RequestBatteryExemption),
            targetDestination = VowerDestination.Today,
            completionEvidence = listOf(GuidedCompletionEvidence.BatteryExemptOrUnavailable),
            recheckBehavior = GuidedRecheckBehavior.OnResume,
            blockingErrorCopy = snapshot.batteryExemption.blockingCopy("Battery exemption"),
        )
        // This follows the battery rule and is checked after it, so a device needing both sees the
        // battery step first.
        snapshot.notificationPermission.requiresUserAction() -> action(
            progress = progress,
            kind = GuidedSetupActionKind.GrantNotifications,
            title = "Allow notifications",
            whyItMatters = "Notifications let CalleBex show local protection alerts and accountability prompts when they matter.",
            primaryCta = GuidedSetupCta("Grant notifications", GuidedSetupCtaKind.GrantNotifications),
            targetDestination = VowerDestination.Today,
            completionEvidence = listOf(GuidedCompletionEvidence.NotificationPermissionGrantedOrUnavailable),
            recheckBehavior = GuidedRecheckBehavior.OnResume,
            blockingErrorCopy = snapshot.notificationPermission.blockingCopy("Notification permission"),
        )
        // Unavailable counts as done both here and in progress, so devices without device admin
        // still reach the later steps.
        snapshot.deviceAdmin.requiresUserAction() -> action(
            progress = progress,
            kind = GuidedSetupActionKind.ActivateDeviceAdmin,
            title = "Activate device admin",
            whyItMatters = "Device admin makes uninstall attempts visible and gives partners stronger evidence if protection is removed.",
            primaryCta = GuidedSetupCta("Activate device admin", GuidedSetupCtaKind.ActivateDeviceAdmin),
            targetDestination = VowerDestination.Today,
            completionEvidence = listOf(GuidedCompletionEvidence.DeviceAdminActiveOrUnavailable),
            recheckBehavior = GuidedRecheckBehavior.OnResume,
            blockingErrorCopy = snapshot.deviceAdmin.blockingCopy("Device admin"),
        )
        // Any positive count blocks, and the count is interpolated into the text; for example, 2
        // gives "2 workaround-capable app(s) need review.". Zero or negative passes, matching the
        // <= 0 progress check.
        snapshot.workaroundAppCount > 0 -> action(
            progress = progress,
            kind = GuidedSetupActionKind.RemoveWorkaroundApps,
            title = "Remove workaround apps",
            whyItMatters = "VPN, proxy, and encrypted-DNS tools can bypass or confuse protection, so they need review before setup is considered ready.",
            primaryCta = GuidedSetupCta("Open app settings", GuidedSetupCtaKind.OpenWorkaroundAppSettings),
            targetDestination = VowerDestination.Today,
            completionEvidence = listOf(GuidedCompletionEvidence.NoWorkaroundAppsFound),
            recheckBehavior = GuidedRecheckBehavior.OnResume,
            blockingErrorCopy = "${snapshot.workaroundAppCount} workaround-capable app(s) need review.",
        )
        // Sex and date of birth are captured before any accountability branch, so the partner
        // steps below are offered only once both are recorded.
        !snapshot.sexCaptured -> action(
            progress = progress,
            kind = GuidedSetupActionKind.CaptureSex,
            title = "Tell us your sex",
            whyItMatters = "CalleBex only ever shares intimate check-in data inside same-sex accountability groups, so we need your biological sex before we can place you.",
            primaryCta = GuidedSetupCta("Choose your sex", GuidedSetupCtaKind.OpenSexSelector),
            targetDestination = VowerDestination.Partners,
            completionEvidence = listOf(GuidedCompletionEvidence.SexCaptured),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
        )
        // Ordered after sex, so a user missing both sees the sex step first.
        !snapshot.dobCaptured -> action(
            progress = progress,
            kind = GuidedSetupActionKind.CaptureDateOfBirth,
            title = "Enter your date of birth",
            whyItMatters = "Your date of birth confirms you are an adult. Adults join an anonymous same-sex group; anyone under 18 is matched only with a named adult or guardian, never strangers.",
            primaryCta = GuidedSetupCta("Set date of birth", GuidedSetupCtaKind.OpenDateOfBirthPicker),
            targetDestination = VowerDestination.Partners,
            completionEvidence = listOf(GuidedCompletionEvidence.DateOfBirthCaptured),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
        )
        // This branch ignores group membership, so a minor with only a group and no named partner
        // or pending invite still lands here. A pending invite lets a minor pass; that case
        // surfaces later at the awaiting-acceptance branch. When accountability data is in Error,
        // both the label and the CTA kind switch to a refresh.
        snapshot.minorRequiresGuardian && !snapshot.hasNamedPartner && !snapshot.hasPendingPartnerInvite -> action(
            progress = progress,
            kind = GuidedSetupActionKind.InvitePartnerOrJoinGroup,
            title = "Invite a parent or guardian",
            whyItMatters = "Because you are under 18, CalleBex keeps you out of anonymous stranger groups. Invite a parent, guardian, or trusted adult to be your named accountability partner.",
            primaryCta = GuidedSetupCta(
                if (snapshot.accountabilityDataState == GuidedRemoteDataState.Error) "Retry partners" else "Invite a guardian",
                if (snapshot.accountabilityDataState == GuidedRemoteDataState.Error) GuidedSetupCtaKind.RefreshAccountability else GuidedSetupCtaKind.OpenAccountability,
            ),
            targetDestination = VowerDestination.Partners,
            completionEvidence = listOf(GuidedCompletionEvidence.PartnerOrGroupLinked),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
            blockingErrorCopy = snapshot.accountabilityDataState.remoteBlockingCopy("Accountability data"),
        )
        // Only non-guardian cases reach this branch, because a minor with no named partner and no
        // pending invite is caught above. A pending invite alone skips this step, so that user
        // moves on through the remaining steps.
        !snapshot.hasNamedPartner && !snapshot.hasGroupMembership && !snapshot.hasPendingPartnerInvite -> action(
            progress = progress,
            kind = GuidedSetupActionKind.InvitePartnerOrJoinGroup,
            title = "Add accountability",
            whyItMatters = "CalleBex works because protection issues are visible to people who can walk with you.",
            primaryCta = GuidedSetupCta(
                if (snapshot.accountabilityDataState == GuidedRemoteDataState.Error) "Retry partners" else "Open partners",
                if (snapshot.accountabilityDataState == GuidedRemoteDataState.Error) GuidedSetupCtaKind.RefreshAccountability else GuidedSetupCtaKind.OpenAccountability,
            ),
            targetDestination = VowerDestination.Partners,
            completionEvidence = listOf(GuidedCompletionEvidence.PartnerOrGroupLinked),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
            blockingErrorCopy = snapshot.accountabilityDataState.remoteBlockingCopy("Accountability data"),
        )
        // Checked separately from dnsFilterOn, which only gates the earlier start step. This step
        // clears from an API result, not on resume.
        !snapshot.filterSelfTestPassed -> action(
            progress = progress,
            kind = GuidedSetupActionKind.RunFilterSelfTest,
            title = "Run the filter self-test",
            whyItMatters = "The self-test confirms that the filter is blocking known test domains instead of only reporting that setup looks complete.",
            primaryCta = GuidedSetupCta("Run self-test", GuidedSetupCtaKind.RunFilterSelfTest),
            targetDestination = VowerDestination.Protection,
            completionEvidence = listOf(GuidedCompletionEvidence.FilterSelfTestPassed),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
        )
        // Router steps cover NotStarted, ExistingRouterSetup, Verifying, NeedsAttention and
        // ShippedRouterFuture. Skipped and Healthy fall through, matching the single router check
        // in progress.
        snapshot.routerOnboardingState == RouterOnboardingState.NotStarted -> action(
            progress = progress,
            kind = GuidedSetupActionKind.SetupRouterProtection,
            title = "Add home router protection",
            whyItMatters = "Optional home-router setup adds a home-LAN layer for phones, computers, guest devices, and smart devices on your Wi-Fi. It does not protect cellular or off-home browsing.",
            primaryCta = GuidedSetupCta("Start existing-router setup", GuidedSetupCtaKind.StartExistingRouterSetup),
            targetDestination = VowerDestination.Today,
            completionEvidence = listOf(GuidedCompletionEvidence.RouterProtectionVerifiedOrSkipped),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
            secondaryCta = GuidedSetupCta("Skip for now", GuidedSetupCtaKind.SkipRouterProtection),
        )
        // This is the only router state without a skip CTA; its secondary action refreshes router
        // status instead.
        snapshot.routerOnboardingState == RouterOnboardingState.ExistingRouterSetup -> action(
            progress = progress,
            kind = GuidedSetupActionKind.SetupRouterProtection,
            title = "Configure home router DNS",
            whyItMatters = "Point the home router to CalleBex filtering, then have the partner or trusted person hold the router admin password.",
            primaryCta = GuidedSetupCta("Request custody confirmation", GuidedSetupCtaKind.RequestRouterCustody),
            targetDestination = VowerDestination.Today,
            completionEvidence = listOf(GuidedCompletionEvidence.RouterProtectionVerifiedOrSkipped),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
            secondaryCta = GuidedSetupCta("Refresh router status", GuidedSetupCtaKind.RefreshRouterProtection),
        )
        // Verifying and NeedsAttention share one action and differ only in title.
        snapshot.routerOnboardingState == RouterOnboardingState.Verifying ||
            snapshot.routerOnboardingState == RouterOnboardingState.NeedsAttention -> action(
            progress = progress,
            kind = GuidedSetupActionKind.SetupRouterProtection,
            title = if (snapshot.routerOnboardingState == RouterOnboardingState.NeedsAttention) {
                "Router protection needs attention"
            } else {
                "Verify router protection"
            },
            whyItMatters = "Completion comes from backend evidence: a bound router identity, router-scope filter verification, known policy scope, and confirmed partner-held router admin custody.",
            primaryCta = GuidedSetupCta("Refresh router status", GuidedSetupCtaKind.RefreshRouterProtection),
            targetDestination = VowerDestination.Today,
            completionEvidence = listOf(GuidedCompletionEvidence.RouterProtectionVerifiedOrSkipped),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
            secondaryCta = GuidedSetupCta("Skip for now", GuidedSetupCtaKind.SkipRouterProtection),
        )
        // This offers the same primary and secondary CTAs as NotStarted, steering users to the
        // existing-router path.
        snapshot.routerOnboardingState == RouterOnboardingState.ShippedRouterFuture -> action(
            progress = progress,
            kind = GuidedSetupActionKind.SetupRouterProtection,
            title = "Supported router path is coming later",
            whyItMatters = "A shipped or preconfigured router is a future support path. Existing-router setup is the current optional home-LAN protection path.",
            primaryCta = GuidedSetupCta("Start existing-router setup", GuidedSetupCtaKind.StartExistingRouterSetup),
            targetDestination = VowerDestination.Today,
            completionEvidence = listOf(GuidedCompletionEvidence.RouterProtectionVerifiedOrSkipped),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
            secondaryCta = GuidedSetupCta("Skip for now", GuidedSetupCtaKind.SkipRouterProtection),
        )
        // Any state other than Ready triggers this step, NotRequested included. The CTA kind is
        // the same for load and retry, and only Error or Loading add blocking text.
        snapshot.scriptureState != GuidedRemoteDataState.Ready -> action(
            progress = progress,
            kind = GuidedSetupActionKind.LoadDailyScripture,
            title = "Load today's Scripture",
            whyItMatters = "Daily Scripture keeps the app focused on truth before the rest of the daily accountability flow.",
            primaryCta = GuidedSetupCta(
                if (snapshot.scriptureState == GuidedRemoteDataState.Error) "Retry Scripture" else "Load Scripture",
                GuidedSetupCtaKind.LoadDailyScripture,
            ),
            targetDestination = VowerDestination.Today,
            completionEvidence = listOf(GuidedCompletionEvidence.DailyScriptureLoaded),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
            blockingErrorCopy = snapshot.scriptureState.remoteBlockingCopy("Scripture"),
        )
        // The questionnaire blocks only when it is both unsubmitted and overdue; a not-yet-due one
        // passes, mirrored in progress by submitted || !overdue. questionnaireState changes the
        // label and blocking text but not whether the step appears.
        !snapshot.questionnaireSubmitted && snapshot.questionnaireOverdue -> action(
            progress = progress,
            kind = GuidedSetupActionKind.CompleteQuestionnaire,
            title = "Complete today's questionnaire",
            whyItMatters = "The daily questions make honesty visible to linked accountability partners.",
            primaryCta = GuidedSetupCta(
                if (snapshot.questionnaireState == GuidedRemoteDataState.Error) "Retry questionnaire" else "Open questionnaire",
                GuidedSetupCtaKind.OpenQuestionnaire,
            ),
            targetDestination = VowerDestination.Today,
            completionEvidence = listOf(GuidedCompletionEvidence.QuestionnaireSubmitted),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
            blockingErrorCopy = snapshot.questionnaireState.remoteBlockingCopy("Questionnaire"),
        )
        // Display name is ordered before device naming. Both steps recheck ImmediateAfterAction,
        // like the disclosure step.
        !snapshot.displayNameSet -> action(
            progress = progress,
            kind = GuidedSetupActionKind.SetDisplayName,
            title = "Set your name",
            whyItMatters = "Your name appears in partner alerts and on your accountability record, so set it before naming this device — otherwise partners would see your username instead of \"Sam\".",
            primaryCta = GuidedSetupCta("Set your name", GuidedSetupCtaKind.OpenSetDisplayName),
            targetDestination = VowerDestination.Today,
            completionEvidence = listOf(GuidedCompletionEvidence.DisplayNameSet),
            recheckBehavior = GuidedRecheckBehavior.ImmediateAfterAction,
        )
        // Reached only after displayNameSet is true, given the branch order above.
        !snapshot.deviceNamed -> action(
            progress = progress,
            kind = GuidedSetupActionKind.NameThisDevice,
            title = "Name this device",
            whyItMatters = "Naming this phone replaces the raw model name your partners see in alerts with something human, like \"Sam's phone\".",
            primaryCta = GuidedSetupCta("Name this device", GuidedSetupCtaKind.OpenDeviceNaming),
            targetDestination = VowerDestination.Today,
            completionEvidence = listOf(GuidedCompletionEvidence.DeviceNamed),
            recheckBehavior = GuidedRecheckBehavior.ImmediateAfterAction,
        )
        // Any positive unread count shows this step; zero or negative passes, matching the <= 0
        // progress check.
        snapshot.unreadPartnerMessageCount > 0 -> action(
            progress = progress,
            kind = GuidedSetupActionKind.ReadPartnerMessages,
            title = "Read partner messages",
            whyItMatters = "Partner messages are the relational follow-up side of accountability, not just device status.",
            primaryCta = GuidedSetupCta("Open messages", GuidedSetupCtaKind.OpenMessages),
            targetDestination = VowerDestination.Messages,
            completionEvidence = listOf(GuidedCompletionEvidence.NoUnreadPartnerMessages),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
        )
        // This is the only branch that sets targetPartnerSection, pointing at Overview; every
        // other action leaves it null.
        !snapshot.selfPartnerRecordLinked -> action(
            progress = progress,
            kind = GuidedSetupActionKind.OpenSelfPartnerRecord,
            title = "Open your accountability record",
            whyItMatters = "Your own partner view lets you see the same protection and history your partners can review.",
            primaryCta = GuidedSetupCta("Open my record", GuidedSetupCtaKind.OpenPartnerView),
            targetDestination = VowerDestination.PartnerView,
            targetPartnerSection = PartnerViewSection.Overview,
            completionEvidence = listOf(GuidedCompletionEvidence.SelfPartnerRecordLinked),
            recheckBehavior = GuidedRecheckBehavior.AfterApiResult,
        )
        // Reached only after every other step passes, because a pending invite already clears the
        // accountability branches above. Progress counts a pending invite as satisfied, so this
        // step can show alongside a full count such as "22 of 22".
        !snapshot.hasNamedPartner && !snapshot.hasGroupMembership && snapshot.hasPendingPartnerInvite -> action(
            progress = progress,
            kind = GuidedSetupActionKind.AwaitingPartnerAcceptance,
            title = "Awaiting partner acceptance",
            whyItMatters = "Your invite has been sent. Accountability becomes active once your partner accepts it — nothing else is needed from you right now.",
            primaryCta = GuidedSetupCta("View invites", GuidedSetupCtaKind.OpenAccountability),
            targetDestination = VowerDestination.Partners,
            completionEvidence = listOf(GuidedCompletionEvidence.PartnerInvitePending),
            recheckBehavior = GuidedRecheckBehavior.OnResume,
        )
        else -> action(
            progress = progress,
            kind = GuidedSetupActionKind.Complete,
            title = "CalleBex is ready",
            whyItMatters = "Protection, accountability, and today's daily flow are current.",
            primaryCta = GuidedSetupCta("View Today", GuidedSetupCtaKind.None),
            targetDestination = VowerDestination.Today,
            completionEvidence = emptyList(),
            recheckBehavior = GuidedRecheckBehavior.None,
        )
    }
}

/**
 * Uses named arguments, so call sites may pass fields in any order. The three optional fields
 * default to null: toSurfaceModel turns a null secondary CTA into an empty list and passes null
 * blocking text through unchanged.
 */
private fun action(
    progress: GuidedSetupProgress,
    kind: GuidedSetupActionKind,
    title: String,
    whyItMatters: String,
    primaryCta: GuidedSetupCta,
    targetDestination: VowerDestination,
    completionEvidence: List<GuidedCompletionEvidence>,
    recheckBehavior: GuidedRecheckBehavior,
    secondaryCta: GuidedSetupCta? = null,
    targetPartnerSection: PartnerViewSection? = null,
    blockingErrorCopy: String? = null,
) = GuidedSetupAction(
    kind = kind,
    title = title,
    whyItMatters = whyItMatters,
    primaryCta = primaryCta,
    secondaryCta = secondaryCta,
    targetDestination = targetDestination,
    targetPartnerSection = targetPartnerSection,
    completionEvidence = completionEvidence,
    recheckBehavior = recheckBehavior,
    blockingErrorCopy = blockingErrorCopy,
    progress = progress,
)

/**
 * Scores the snapshot against a fixed list of boolean checks and reports how many are true; the
 * list is built independently of the branch chosen in selectGuidedSetupAction.
 */
private fun GuidedSetupSnapshot.guidedProgress(): GuidedSetupProgress {
    // Most entries negate a branch condition above, but minorRequiresGuardian has no entry, and
    // the accountability entry passes on a pending invite alone. Adding or removing an entry
    // changes total and every progress string.
    val checks = listOf(
        isAuthenticated && !sessionExpired,
        monitoringDisclosureAccepted,
        !accountSubjectMismatch,
        enrollmentState == GuidedEnrollmentState.Enrolled,
        billingVerified,
        dnsFilterOn,
        alwaysOnVpnAcknowledged,
        batteryExemption.isSatisfiedOrUnavailable(),
        notificationPermission.isSatisfiedOrUnavailable(),
        deviceAdmin.isSatisfiedOrUnavailable(),
        workaroundAppCount <= 0,
        sexCaptured,
        dobCaptured,
        hasNamedPartner || hasGroupMembership || hasPendingPartnerInvite,
        filterSelfTestPassed,
        routerOnboardingState == RouterOnboardingState.Skipped ||
            routerOnboardingState == RouterOnboardingState.Healthy,
        scriptureState == GuidedRemoteDataState.Ready,
        questionnaireSubmitted || !questionnaireOverdue,
        unreadPartnerMessageCount <= 0,
        selfPartnerRecordLinked,
        displayNameSet,
        deviceNamed,
    )
    // For example, a snapshot failing only billingVerified and dnsFilterOn has 20 true entries out
    // of 22, giving completed=20 and total=22.
    return GuidedSetupProgress(completed = checks.count { it }, total = checks.size)
}

/**
 * The exhaustive when in blockingCopy shows these five states are all the values, so this is the
 * exact complement of requiresUserAction.
 */
private fun GuidedRequirementState.isSatisfiedOrUnavailable(): Boolean =
    this == GuidedRequirementState.Satisfied || this == GuidedRequirementState.Unavailable

/**
 * Unknown is grouped with Denied and NeedsAction, so a state that could not be verified blocks
 * setup as if not granted.
 */
private fun GuidedRequirementState.requiresUserAction(): Boolean =
    this == GuidedRequirementState.NeedsAction ||
        this == GuidedRequirementState.Denied ||
        this == GuidedRequirementState.Unknown

/**
 * This has no else, so a new state fails compilation until it is placed here. Only Denied and
 * Unknown produce text.
 */
private fun GuidedRequirementState.blockingCopy(label: String): String? = when (this) {
    GuidedRequirementState.Denied -> "$label was denied. Open settings and allow it to continue."
    GuidedRequirementState.Unknown -> "$label could not be verified. Refresh status or open settings to check it."
    // NeedsAction yields null, so its step shows without an error line. Satisfied and Unavailable
    // never reach here from selectGuidedSetupAction, because requiresUserAction is false for them.
    GuidedRequirementState.NeedsAction,
    GuidedRequirementState.Satisfied,
    GuidedRequirementState.Unavailable -> null
}

/**
 * Error asks for a retry and Loading asks for a recheck. Like blockingCopy, this has no else, so
 * every state must be listed.
 */
private fun GuidedRemoteDataState.remoteBlockingCopy(label: String): String? = when (this) {
    GuidedRemoteDataState.Error -> "$label could not be loaded. Check the connection and retry."
    GuidedRemoteDataState.Loading -> "$label is still loading. Recheck when the request finishes."
    // Both yield null, so a step shown for data never requested, or for an unmet flag whose data
    // is loaded, has no error line.
    GuidedRemoteDataState.NotRequested,
    GuidedRemoteDataState.Ready -> null
}

/**
 * This mapping has no else, so a new evidence value must get a label here before the code
 * compiles. toSurfaceModel joins these labels with "; " into one line.
 */
private fun GuidedCompletionEvidence.displayLabel(): String = when (this) {
    GuidedCompletionEvidence.AuthenticatedSession -> "signed-in account"
    GuidedCompletionEvidence.MonitoringDisclosureAccepted -> "monitoring disclosure accepted"
    GuidedCompletionEvidence.AccountMatchesEnrolledVower -> "account matches enrolled Vower"
    GuidedCompletionEvidence.CompleteEnrollmentIds -> "device and Vower enrollment IDs present"
    GuidedCompletionEvidence.BillingVerified -> "billing status verified"
    GuidedCompletionEvidence.VpnTunnelUp -> "DNS filter is on"
    GuidedCompletionEvidence.AlwaysOnAcknowledged -> "Always-on VPN confirmed"
    GuidedCompletionEvidence.BatteryExemptOrUnavailable -> "battery access allowed or unavailable"
    GuidedCompletionEvidence.NotificationPermissionGrantedOrUnavailable -> "notifications granted or unavailable"
    GuidedCompletionEvidence.DeviceAdminActiveOrUnavailable -> "device admin active or unavailable"
    GuidedCompletionEvidence.NoWorkaroundAppsFound -> "no workaround apps found"
    GuidedCompletionEvidence.SexCaptured -> "biological sex recorded"
    GuidedCompletionEvidence.DateOfBirthCaptured -> "date of birth recorded"
    GuidedCompletionEvidence.PartnerOrGroupLinked -> "partner or group accountability linked"
    GuidedCompletionEvidence.PartnerInvitePending -> "partner invite sent, awaiting acceptance"
    GuidedCompletionEvidence.FilterSelfTestPassed -> "filter self-test passed"
    GuidedCompletionEvidence.RouterProtectionVerifiedOrSkipped -> "router protection verified or skipped"
    GuidedCompletionEvidence.DailyScriptureLoaded -> "today's Scripture loaded"
    GuidedCompletionEvidence.QuestionnaireSubmitted -> "today's questionnaire submitted"
    GuidedCompletionEvidence.NoUnreadPartnerMessages -> "partner messages read"
    GuidedCompletionEvidence.SelfPartnerRecordLinked -> "self partner record linked"
    GuidedCompletionEvidence.DisplayNameSet -> "your name set for partners"
    GuidedCompletionEvidence.DeviceNamed -> "this device named for partners"
}
