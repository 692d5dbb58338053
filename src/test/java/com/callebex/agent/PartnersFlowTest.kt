/*
 * Drives the Partners screen of MainActivity end to end against the stub API server. It covers
 * inviting and linking a second account, linking oneself, revoking and dismissing invites, joining
 * and leaving an anonymous group, and keeping a minor out of groups. The server field is set up
 * before the Compose rule, so Ann is signed in and her session stored before the rule launches the
 * activity. Other accounts act through the API directly, via signUp, acceptInviteOnWeb and
 * GroupAccountabilityApi, and the assertions read both the UI and the server's state.
 */
package com.callebex.agent

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.callebex.stubs.StubApiServer
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartnersFlowTest {
    private val server: StubApiServer = startBackend().also {
        it.createAccount("ann@example.org", "ann password", "Ann")
        signInDirectly(it, "ann@example.org", "ann password")
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.close()

    private val app get() = rule.activity
    private val base get() = server.baseUrl

    /**
     * Finds the text field by its label, scrolls to it and types into it. performTextInput adds to
     * whatever the field already holds.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)

    /**
     * Waits up to ten seconds until no node shows the text, for rows that are removed after a
     * server round trip.
     */
    private fun gone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun openPartners(ready: String) {
        rule.onNode(hasText("Partners") and hasClickAction()).performClick()
        rule.waitForText(ready)
    }

    /**
     * The revoke button for the named partner is the sign that the server took the invite and the
     * list was refreshed.
     */
    private fun invite(email: String, name: String) {
        type("Partner email", email)
        type("Partner name", name)
        rule.click("Send invite")
        rule.waitForText("Revoke invite to $name")
    }

    /**
     * Creates an account whose password is its name followed by "password", logs it in, and
     * returns the account with its bearer token. The cast fails the test if the login is refused.
     */
    private fun signUp(email: String, name: String): Pair<StubApiServer.Account, String> =
        server.createAccount(email, "$name password", name) to
            (AuthApi().login(base, email, "$name password") as AuthResult.Ok).value.token

    @Test fun inviteAcceptedBySecondAccountBecomesALinkedPartnerThenIsRemoved() {
        val (_, bob) = signUp("bob@example.org", "Bob")
        openPartners("Link myself as my own partner")
        invite("bob@example.org", "Bob")
        // The single invite just sent carries the URL the partner would open.
        val url = app.partnerInvites.single().inviteUrl!!
        rule.onNodeWithText("Share this invite link: $url").assertExists()
        acceptInviteOnWeb(server, bob, url)
        // An invite forms one link only.
        assertEquals("This invite was already accepted.", acceptInviteOnWeb(server, bob, url))
        // After the web-side acceptance, the app is told on the UI thread to reload its
        // accountability data, so the linked partner's row can appear.
        rule.runOnUiThread { app.refreshAccountability() }
        rule.waitForText("Remove Bob")
        rule.onNodeWithText("bob@example.org", substring = true).assertExists()
        rule.onNodeWithText("Revoke invite to Bob").assertDoesNotExist()
        rule.click("Remove Bob")
        gone("Remove Bob")
        // Removing the partner leaves the server with no links at all.
        assertTrue(server.links.isEmpty())
    }

    @Test fun selfLinkEndsTheNagAndInvitesAreRevokedOrDismissed() {
        openPartners("Link myself as my own partner")
        rule.click("Link myself as my own partner")
        rule.waitForText("Ann (you)")
        // Once Ann is linked to herself, the self-link offer is gone.
        rule.onNodeWithText("Link myself as my own partner").assertDoesNotExist()
        invite("dave@example.org", "Dave")
        invite("carol@example.org", "Carol")
        rule.click("Revoke invite to Carol")
        gone("Revoke invite to Carol")
        // At this point no share-link line is shown at all, even though Dave's invite is still
        // pending.
        rule.onNodeWithText("Share this invite link", substring = true).assertDoesNotExist()
        rule.click("Dismiss invite to Dave")
        gone("Dismiss invite to Dave")
        val dave = app.partnerInvites.single { it.partnerDisplayName == "Dave" }
        // Dismissing is local: Dave's invite stays unrevoked on the server, and only its key is
        // added to the stored dismissed keys.
        assertTrue(dave.revokedAt == null && app.store.dismissedPartnerInviteKeys == setOf(dismissedInviteKey(dave)))
        // A revoked invite cannot be accepted.
        val (_, carol) = signUp("carol@example.org", "Carol")
        val carolUrl = app.partnerInvites.single { it.partnerDisplayName == "Carol" }.inviteUrl!!
        assertEquals("This invite was revoked.", acceptInviteOnWeb(server, carol, carolUrl))
    }

    @Test fun adultIsAssignedJoinsSharesTodaysCheckinReportsBlocksAndLeaves() {
        val groups = GroupAccountabilityApi()
        val (carl, carlToken) = signUp("carl@example.org", "Carl")
        // Carl is placed in the male group and joined as Carl R through the API, so the app's user
        // finds him there.
        groups.assignAtSetup(base, carlToken, carl.subjectId, "male", "1985-02-03")
        groups.join(base, carlToken, carl.subjectId, "male", "Carl R")
        app.store.setupSex = "male"
        // Makes the user an adult male, so the group search places them with Carl.
        app.store.setupDateOfBirth = "1990-04-01"
        // A base URL saved with a trailing slash reaches the same routes.
        app.store.baseUrl = "$base/"
        openPartners("Find my group")
        rule.click("Find my group")
        rule.waitForText("Anonymous alias")
        type("Anonymous alias", "Steady")
        rule.click("Join group")
        // The join confirms both the group and the alias in one message.
        rule.waitForText("You are in a male group as Steady.")
        rule.click("Share today's check-in")
        rule.waitForText("Steady shared the check-in for ${LocalDate.now()}")
        rule.click("Report Carl R")
        rule.waitForText("Thank you. Your report about Carl R was sent for review.")
        rule.click("Block Carl R")
        // Blocking Carl R removes his row, and his Report button goes with it.
        gone("Report Carl R")
        rule.click("Leave group")
        rule.waitForText("You left the group.")
        // After leaving, the alias form shows again for a new join.
        rule.onNodeWithText("Anonymous alias").assertExists()
    }

    @Test fun minorIsKeptOutOfGroupsAndInvitesAGuardian() {
        app.store.setupSex = "female"
        // Fifteen years before today makes the user a minor whatever day the test runs.
        app.store.setupDateOfBirth = LocalDate.now().minusYears(15).toString()
        openPartners("Find my group")
        rule.click("Find my group")
        rule.waitForText("Because you are under 18", substring = true)
        assertTrue(app.minorRequiresGuardian())
        rule.onNodeWithText("Invite a parent or guardian").assertExists()
        // For a minor, the invite asks for a parent or guardian, and the plain partner invite is
        // not offered.
        rule.onNodeWithText("Invite a partner").assertDoesNotExist()
        invite("mum@example.org", "Mum")
        val subject = app.accountabilitySubjectId()!!
        val join = GroupAccountabilityApi().join(base, app.sessionToken!!, subject, "female", "Kid")
        // The server also refuses the minor's group join when it comes straight through the API,
        // with this message, so the rule does not rest on the UI alone.
        assertEquals(GroupAccountabilityResult.Err("Anyone under 18 needs a parent or guardian as a named partner."), join)
        rule.runOnUiThread { app.signOut() }
        // After sign-out the guardian requirement no longer applies.
        assertFalse(app.minorRequiresGuardian())
    }
}
