/*
 * Runs each Settings screen's main action through MainActivity against the stub API server, and
 * checks the outcome both in the UI and on the server. The fields run in order before the Compose
 * rule starts the activity: the server starts, Ann's account is created, and her session is
 * stored, so each test begins signed in. partner links a second account to Ann's subject for tests
 * whose result depends on having a linked partner. open goes through the Settings tab to a section
 * by its clickable title.
 */
package com.callebex.agent

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.callebex.stubs.StubApiServer
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each Settings screen's main action, through the UI against the stub API server. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val server: StubApiServer = startBackend()
    private val ann = server.createAccount("ann@example.org", "correct horse", "Ann")
    private val store = signInDirectly(server, "ann@example.org", "correct horse")

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.close()

    /**
     * Matches only the clickable Settings node, since other nodes may show the same word.
     */
    private fun settings() = rule.onNode(hasText("Settings") and hasClickAction()).performClick()

    private fun open(section: String) {
        settings()
        rule.click(section)
    }

    /**
     * Replaces the field's whole text, so typing an empty string clears it.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)

    /**
     * Creates an account named Bob, links it to Ann's subject, and returns its bearer token from a
     * fresh login.
     */
    private fun partner(email: String): String {
        server.link(ann.subjectId, server.createAccount(email, "partner pass", "Bob"))
        return (AuthApi().login(server.baseUrl, email, "partner pass") as AuthResult.Ok).value.token
    }

    @Test fun searchFiltersSectionsAndAdvancedInfoIsBehindDiagnostics() {
        settings()
        type("Search settings", "sign OUT")
        // Search ignores case: "sign OUT" keeps Account and login and hides Devices.
        rule.onNode(hasText("Account and login") and hasClickAction()).assertExists()
        rule.onAllNodesWithText("Devices").assertCountEquals(0)
        type("Search settings", "no such setting")
        rule.waitForText("No settings match \"no such setting\".")
        type("Search settings", "")
        // With the query cleared, Advanced info is still not listed; it is reached only through
        // Advanced diagnostics.
        rule.onAllNodesWithText("Advanced info").assertCountEquals(0)
        rule.click("Advanced diagnostics")
        // A reset phone re-enrolls by itself, and the screen follows without Recheck.
        rule.waitForText("Enrolled as", substring = true)
        rule.click("Reset this phone's enrollment")
        // Waits until the store holds an enrollment again before the expected message reads the
        // new device id.
        rule.waitUntil(10_000) { rule.activity.store.isEnrolled() }
        rule.waitForText("Enrolled as ${rule.activity.store.deviceId}.")
        rule.click("Request battery exemption")
        // The exemption request starts an activity whose action is
        // BatteryOptimization.preferredAction(false).
        assertEquals(BatteryOptimization.preferredAction(false), shadowOf(rule.activity).nextStartedActivity.action)
        rule.click("Open Advanced info")
        rule.waitForText("Heartbeat not observed yet.")
        rule.click("Back to Settings")
        rule.waitForText("Search settings")
    }

    @Test fun accountNameChangeAndPasswordReset() {
        open("Account and login")
        type("Your name", "Ann Lee")
        rule.click("Save name")
        rule.waitForText("Name saved. Partners now see Ann Lee.")
        // The stub server's account object now holds the new name.
        assertEquals("Ann Lee", ann.displayName)
        rule.waitForText("Ann Lee (ann)")
        // The guided setup snapshot also sees the display name as set.
        assertTrue(rule.activity.guidedSetupSnapshot(emptySet()).displayNameSet)
        rule.click("Send password reset email")
        rule.waitForText("A password reset link is on its way to ann@example.org.")
    }

    @Test fun notificationPreferencesAreSaved() {
        open("Notifications")
        rule.waitForText("Email reminders")
        // The toggle is found by its content description, which carries both its label and its
        // current state.
        rule.onNodeWithContentDescription("Email reminders Off").performScrollTo().performClick()
        rule.click("Save notification preferences")
        rule.waitForText("Notification preferences saved.")
        val saved = NotificationApi().preferences(server.baseUrl, store.accountBearerToken!!)
        // Only email is turned off, and both push channels stay on.
        assertEquals(NotificationResult.Ok(NotificationPreferences(fcm = true, webpush = true, email = false)), saved)
    }

    @Test fun anOldDeviceIsRetired() {
        // Adds a second device for Ann straight into the stub while holding the server's monitor,
        // so the Devices screen has one to retire.
        synchronized(server) {
            server.devices["dev-old"] = StubApiServer.Device("dev-old", ann.subjectId, "spki", "Ann's old phone", Instant.now())
        }
        open("Devices")
        rule.waitForText("Retire Ann's old phone")
        rule.click("Retire Ann's old phone")
        // Ann has no linked partner in this test, so the message says nobody was notified.
        rule.waitForText("Retired Ann's old phone. No linked partners to notify.")
        // The server marks the device as retired rather than removing it.
        assertNotNull(server.devices.getValue("dev-old").retiredAt)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Retire Ann's old phone").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun offlineWindowIsCheckedCreatedSharedWithPartnersAndCanceled() {
        val partnerToken = partner("bob@example.org")
        open("Planned offline windows")
        type("End time (HH:MM, UTC)", "08:00")
        rule.click("Add offline window")
        // An end time of 08:00 is refused with this message.
        rule.waitForText("The window must end after it starts.")
        type("End time (HH:MM, UTC)", "18:30")
        type("Note (travel, flight, dead zone)", "Flight to Lisbon")
        rule.click("Add offline window")
        rule.waitForText("Cancel window from", substring = true)
        // The linked partner's token can list Ann's windows and sees the note and the end time in
        // UTC.
        val seen = PlannedOfflineApi().list(server.baseUrl, partnerToken, ann.subjectId) as RelationshipResult.Ok
        assertEquals("Flight to Lisbon", seen.value.single().note)
        assertTrue(seen.value.single().endAt.endsWith("T18:30:00Z"))
        server.createAccount("eve@example.org", "stranger pass", "Eve")
        val stranger = (AuthApi().login(server.baseUrl, "eve@example.org", "stranger pass") as AuthResult.Ok).value.token
        // An account with no link to Ann is refused the same list.
        assertTrue(PlannedOfflineApi().list(server.baseUrl, stranger, ann.subjectId) is RelationshipResult.Err)
        rule.onNode(hasText("Cancel window from", substring = true) and hasClickAction()).performScrollTo().performClick()
        rule.waitForText("Offline window canceled.")
        // The canceled window stays in the list, marked as canceled.
        rule.waitForText("(canceled", substring = true)
    }

    @Test fun deletionIsScheduledWithPartnerNoticeAndRecovered() {
        partner("bob@example.org")
        open("Account deletion")
        rule.click("Schedule account deletion")
        rule.click("Yes, schedule deletion")
        // One linked partner exists, so the message reports one notice.
        rule.waitForText("1 partner notified.", substring = true)
        rule.click("Recover my account")
        rule.waitForText("Deletion canceled. Your account stays.")
    }

    @Test fun routerHomeNetworkIsCreatedAndCustodyRequested() {
        // A base URL saved with a trailing slash reaches the same routes.
        store.baseUrl = server.baseUrl + "/"
        open("Router setup guide")
        rule.waitForText("Add home router protection")
        type("Router model (optional)", "Archer AX55")
        rule.click("Start existing-router setup")
        rule.waitForText("Configure this home router")
        rule.waitForText("Set the DNS-over-HTTPS server to", substring = true)
        rule.click("Request custody confirmation")
        // With no linked partner and a blank trusted-person field, custody cannot be requested.
        rule.waitForText("Link a partner before asking them to hold the router password.")
        type("Trusted person (blank: your linked partner)", "Carol")
        rule.click("Request custody confirmation")
        // Naming a trusted person lets the request go ahead without a linked partner.
        rule.waitForText("Waiting for Carol to confirm they hold the router admin password.")
        rule.click("Skip router protection")
        rule.waitForText("Router protection skipped")
        // Skipping is saved in the store.
        assertTrue(store.routerOnboardingSkipped)
    }
}
