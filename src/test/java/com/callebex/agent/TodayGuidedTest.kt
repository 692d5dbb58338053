/*
 * Covers the Today screen in two classes. TodayGuidedTest walks the guided setup card from an
 * expired session to the router step. TodayIssuesTest drives issue rows and guided calls to action
 * on a live activity, and its cardAndIssueRules checks how the card and the issue list are chosen
 * from GuidedSetupSnapshot values. Both classes start the stub server and store a session in their
 * fields, before the Compose rule launches MainActivity. startedActivities drains the activities
 * already started, so each call sees only those started since the previous call.
 */
package com.callebex.agent

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.callebex.agent.GuidedEnrollmentState.Enrolled
import com.callebex.agent.GuidedRemoteDataState.Ready
import com.callebex.agent.GuidedRequirementState.Satisfied
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Robolectric hands back and removes the most recently started activity first, so the sequence
 * ends at null and reversing it gives call order. The queue is empty afterwards.
 */
private fun MainActivity.startedActivities(): List<Intent> = generateSequence { shadowOf(this).nextStartedActivity }.toList().asReversed()

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class TodayGuidedTest {
    // The filter resolver starts first, so DohClient points at it before the activity exists.
    private val filter = startFilter()
    private val server = startBackend()
    private val vower = server.createAccount("v.lane@example.org", "long password", "Vera Lane")
    // After signing in, Vera is given a linked partner, Pat. Her sessions are then expired on the
    // server, so the stored token is stale when the activity starts.
    private val store = signInDirectly(server, "v.lane@example.org", "long password").also {
        server.link(vower.subjectId, server.createAccount("pat@example.org", "long password", "Pat"))
        server.expireSessions("v.lane@example.org")
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Both stubs are closed after each test.
    @After fun stop() { server.close(); filter.close() }

    @Test fun expiredSessionIsRestoredThenEachStepDoneMovesTheCardOn() {
        val activity = rule.activity
        // This phone already allows battery access, notifications and device admin.
        rule.runOnUiThread {
            shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
            shadowOf(activity.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(AnchorDeviceAdminReceiver.component(activity))
            shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        }
        // The stale token makes the card ask for sign-in again.
        rule.waitForText("Sign in again")
        rule.click("Restore session")
        rule.waitForText("Your session expired. Sign in again to restore it.")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("long password")
        rule.click("Sign in")
        // The attempt made with the expired session marked it expired; signed in again, the phone enrolls by itself.
        rule.waitForText("Verify billing status")

        // The first refresh finds no entitlement: billing data is Ready but unverified, and the
        // web payment page is opened.
        rule.click("Refresh billing status")
        rule.waitForText("Set up payment on the web", substring = true)
        assertEquals(Ready, activity.billingState)
        val handoff = activity.startedActivities().single { it.action == Intent.ACTION_VIEW }
        // The opened page is the billing start URL built from the store's web base URL.
        assertEquals(calleBexBillingStartUrl(store.webBaseUrl), handoff.dataString)
        assertFalse(activity.billingVerified)
        // Granting the entitlement on the server lets the next refresh verify billing and move on
        // to the DNS filter step.
        server.entitle(vower.subjectId)
        rule.click("Refresh billing status")
        rule.waitForText("Starting DNS filter")
        // Android asks once for VPN consent; the user allows it and the app starts the filter.
        val consent = shadowOf(activity).nextStartedActivityForResult
        rule.runOnUiThread { shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent()) }
        // Since the earlier drain, no browser page has been opened.
        assertTrue(activity.startedActivities().none { it.action == Intent.ACTION_VIEW })
        // Drains the started services, among which the VPN service must appear.
        val asked = generateSequence { shadowOf(activity.application).nextStartedService }.map { it.component?.className }
        assertTrue(AnchorVpnService::class.java.name in asked.toList())

        // The host runs the filter service the app started; "Continue" reads the tunnel again.
        ShadowTunBuilder.tun = File.createTempFile("tun", null).apply { delete(); deleteOnExit() }
            .also { ProcessBuilder("mkfifo", it.path).start().waitFor() }
        // Creates the VPN service and sends it one start command with flags 0 and start id 1, then
        // waits for the tunnel to report up.
        val service = Robolectric.buildService(AnchorVpnService::class.java).create().startCommand(0, 1)
        rule.waitUntil(10_000) { AnchorVpnService.tunnelUp }
        // "Continue" reads the tunnel again, unless another update already moved the card on.
        runCatching { rule.click("Continue") }
        // The Always-on step moves on through the user's acknowledgement button.
        rule.waitForText("Enable Always-on VPN")
        rule.click("I turned Always-on on and left lockdown off")
        rule.waitForText("Tell us your sex")
        rule.click("Choose your sex")
        rule.click("Male")
        rule.waitForText("Enter your date of birth")
        rule.click("Set date of birth")
        // The date of birth is typed in the YYYY-MM-DD form that the field's label asks for.
        rule.onNode(hasSetTextAction() and hasText("Date of birth (YYYY-MM-DD)")).performTextInput("1990-04-02")
        rule.click("Save date of birth")
        // The linked partner already counts as accountability; the group placement is recorded.
        rule.waitForText("Run the filter self-test")
        // Waits, letting Compose settle on each poll, until the recorded group status places the
        // user in the male bucket.
        rule.waitUntil(10_000) { rule.waitForIdle(); activity.groupStatus?.genderBucket == "male" }
        rule.click("Run self-test")
        rule.waitForText("Add home router protection")
        assertTrue(activity.filterSelfTestPassed)
        rule.click("Skip for now")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Add home router protection").fetchSemanticsNodes().isEmpty() }
        // Skipping the router step is saved in the store.
        assertTrue(store.routerOnboardingSkipped)
        // The service is destroyed at the end so it does not outlive the test.
        service.destroy()
    }
}

@RunWith(RobolectricTestRunner::class)
class TodayIssuesTest {
    private val server = startBackend()
    private val vower = server.createAccount("v.lane@example.org", "long password", "Vera Lane")
    /**
     * A fresh signed-in account with no partner and no entitlement, so billing shows up as an
     * issue.
     */
    private val store = signInDirectly(server, "v.lane@example.org", "long password")

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.close()

    @Test fun issueRowsOpenTheirDestinationRunTheirActionAndClearWhenResolved() {
        val activity = rule.activity
        val wireguard = "com.wireguard.android"
        rule.runOnUiThread {
            // Installs the WireGuard package so the workaround-app check finds it.
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
                packageName = wireguard
                applicationInfo = ApplicationInfo().apply { packageName = wireguard }
            })
            // The next wait relies on this bump of guidedChecks, made after the install, for the
            // workaround-app row to appear.
            activity.guidedChecks++
        }
        rule.waitForText(PROXY_PACKAGE_LABEL)
        rule.click(PROXY_PACKAGE_LABEL)
        // Clicking the row records it as the active issue target, with the WorkaroundApps action.
        assertEquals(IssueAction.WorkaroundApps, activity.activeIssueTarget?.action)
        rule.waitForText("Resolving: $PROXY_PACKAGE_LABEL")
        val settings = activity.startedActivities().single()
        // The row opens the system app details page for the installed package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:$wireguard", settings.action to settings.dataString)
        // The app is removed while CalleBex is in the background; on return the issue is resolved.
        shadowOf(activity.packageManager).removePackage(wireguard)
        // Moving the activity back to STARTED and then RESUMED replays a return from the
        // background, which the test relies on for the issue to be checked again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // Waits, letting Compose settle on each poll, until the active target is cleared.
        rule.waitUntil(10_000) { rule.waitForIdle(); activity.activeIssueTarget == null }
        rule.onAllNodesWithText(PROXY_PACKAGE_LABEL).fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }

        rule.click("Billing not verified")
        rule.waitForText("Open billing setup")
        // The billing row opens the Subscription settings destination, and billing stays
        // unverified.
        assertEquals(VowerSettingsDestination.Subscription, activity.settingsDestination)
        assertFalse(activity.billingVerified)

        // The four calls to action run on the UI thread because they start activities.
        rule.runOnUiThread {
            activity.performGuidedCta(GuidedSetupCtaKind.OpenAlwaysOnSettings)
            activity.performGuidedCta(GuidedSetupCtaKind.RequestBatteryExemption)
            activity.performGuidedCta(GuidedSetupCtaKind.ActivateDeviceAdmin)
            activity.performGuidedCta(GuidedSetupCtaKind.GrantNotifications)
        }
        val opened = activity.startedActivities()
        // The order matches the calls: VPN settings, battery exemption, device admin, then the
        // permission request.
        assertEquals(listOf(Settings.ACTION_VPN_SETTINGS, BatteryOptimization.preferredAction(false), DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, PackageManager.ACTION_REQUEST_PERMISSIONS), opened.map { it.action })
        // The battery exemption intent names this app's own package.
        assertEquals("package:${activity.packageName}", opened[1].dataString)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // "Open my record" links the Vower as its own partner and shows its own record.
        rule.runOnUiThread { activity.performGuidedCta(GuidedSetupCtaKind.OpenPartnerView) }
        // Waits, letting Compose settle on each poll, until the Partner View is selected.
        rule.waitUntil(10_000) { rule.waitForIdle(); activity.selectedDestination == VowerDestination.PartnerView }
        assertEquals(vower.subjectId, activity.partnerViewSubjectId)
        // The server now has the user linked as a partner of their own subject.
        assertTrue(server.isLinkedPartner(vower.id, vower.subjectId))
    }

    /**
     * A snapshot with every setup check done. Each rule below copies it and changes only the
     * fields under test.
     */
    private val done = GuidedSetupSnapshot(
        isAuthenticated = true, monitoringDisclosureAccepted = true, enrollmentState = Enrolled, billingVerified = true,
        dnsFilterOn = true, alwaysOnVpnAcknowledged = true, batteryExemption = Satisfied,
        notificationPermission = GuidedRequirementState.Unavailable, deviceAdmin = Satisfied, workaroundAppCount = 0,
        sexCaptured = true, dobCaptured = true, accountabilityDataState = Ready, hasNamedPartner = true,
        hasGroupMembership = false, filterSelfTestPassed = true, scriptureState = Ready, questionnaireState = Ready,
        questionnaireSubmitted = true, unreadPartnerMessageCount = 0, selfPartnerRecordLinked = true,
        displayNameSet = true, deviceNamed = true,
    )

    /**
     * Chooses the guided action for a snapshot and turns it into the card's display model.
     */
    private fun model(s: GuidedSetupSnapshot) = selectGuidedSetupAction(s).toSurfaceModel()
    /**
     * Lists the dashboard issues by their actions only. apps holds installed workaround package
     * names, and missed is a missed check-in date.
     */
    private fun issues(s: GuidedSetupSnapshot, apps: Set<String> = emptySet(), missed: String? = null) =
        dashboardIssues(s, apps, missed).map { it.action }

    @Test fun cardAndIssueRules() {
        val complete = model(done)
        // A complete setup hides the guided card.
        assertTrue(complete.isComplete && !shouldShowGuidedSetupCard(complete.isComplete))
        // The done snapshot counts as 22 of 22 checks.
        assertEquals("22 of 22 setup checks complete.", complete.progressLabel)
        assertEquals(emptyList<IssueAction>(), issues(done))
        assertFalse(shouldShowTodaySupportDetails(hasDashboardIssues = false, guidedSetupComplete = true))
        // With setup complete, support details show only when there are dashboard issues.
        assertTrue(shouldShowTodaySupportDetails(hasDashboardIssues = true, guidedSetupComplete = true))

        // Signed out beats expired; an expired session is restored; a mismatch signs out or resets, and hides other issues.
        assertEquals(GuidedSetupCtaKind.OpenSignIn, model(done.copy(isAuthenticated = false, sessionExpired = true)).primaryCta.kind)
        assertEquals(GuidedSetupCtaKind.RestoreSession, model(done.copy(sessionExpired = true)).primaryCta.kind)
        // An expired session hides the issues, even unverified billing.
        assertEquals(emptyList<IssueAction>(), issues(done.copy(sessionExpired = true, billingVerified = false)))
        val mismatch = done.copy(accountSubjectMismatch = true, billingVerified = false)
        assertEquals(listOf(GuidedSetupCtaKind.ResetLocalEnrollment), model(mismatch).secondaryCtas.map { it.kind })
        // A mismatch leaves the reset as the only secondary action and the mismatch as the only
        // issue, hiding both the installed psiphon package and unverified billing.
        assertEquals(listOf(IssueAction.FixAccountSubjectMismatch), issues(mismatch, setOf("com.psiphon3")))

        // Billing in the Error state turns the primary button into a retry.
        assertEquals("Retry billing status", model(done.copy(billingVerified = false, billingState = GuidedRemoteDataState.Error)).primaryCta.label)
        // A pending invite lets setup go on, and waits at the very end.
        val invited = done.copy(hasNamedPartner = false, hasPendingPartnerInvite = true, filterSelfTestPassed = false)
        assertEquals("Run the filter self-test", model(invited).title)
        assertEquals("Awaiting partner acceptance", model(invited.copy(filterSelfTestPassed = true)).title)
        // For a minor, group membership does not take the place of a named partner, so the card
        // asks for a parent or guardian.
        assertEquals("Invite a parent or guardian", model(done.copy(hasNamedPartner = false, hasGroupMembership = true, minorRequiresGuardian = true)).title)

        // Protection issues wait for enrollment; daily issues carry their Today focus.
        assertEquals(emptyList<IssueAction>(), issues(done.copy(enrollmentState = GuidedEnrollmentState.Pending, billingVerified = false, deviceAdmin = GuidedRequirementState.NeedsAction), setOf("com.psiphon3")))
        // EnableVpn comes before DeviceAdmin, and device admin in the Denied state counts as an
        // issue.
        assertEquals(listOf(IssueAction.EnableVpn, IssueAction.DeviceAdmin), issues(done.copy(dnsFilterOn = false, deviceAdmin = GuidedRequirementState.Denied)))
        val late = dashboardIssues(done.copy(questionnaireSubmitted = false, questionnaireOverdue = true, unreadPartnerMessageCount = 2), emptySet(), "2026-01-02")
        // A missed check-in and an overdue questionnaire each give an OpenQuestionnaire row,
        // followed by OpenMessages for the two unread messages.
        assertEquals(listOf(IssueAction.OpenQuestionnaire, IssueAction.OpenQuestionnaire, IssueAction.OpenMessages), late.map { it.action })
        // The second questionnaire row carries the Questionnaire focus.
        assertEquals(TodayFocus.Questionnaire, late[1].todayFocus)
        // Unavailable wins over both granted and denied.
        assertEquals(GuidedRequirementState.Unavailable, guidedNotificationRequirementState(unavailable = true, granted = true, denied = true))
        // With none of the three flags set, the resulting state makes the card ask to allow
        // notifications.
        assertEquals("Allow notifications", model(done.copy(notificationPermission = guidedNotificationRequirementState(false, false, false))).title)
    }
}
