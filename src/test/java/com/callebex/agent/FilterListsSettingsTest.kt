/*
 * Exercises the vower's whitelist, search-policy blacklist and adult-domain recommendation screens
 * in MainActivity against a local backend. Each test mixes UI steps with direct API calls made as
 * other accounts. The constructor creates a vower and a partner, links them, and signs the vower
 * in, so the activity opens on the vower's account; vowerToken is kept for direct API calls. open
 * switches the destination fields on the UI thread, and reopen goes through General first so that
 * returning shows changes made on the server. The last test checks the status-label mapping and
 * the client-side refusals that happen before any request.
 */
package com.callebex.agent

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.callebex.stubs.StubApiServer
import com.callebex.stubs.blockedDomains
import com.callebex.stubs.reviewAdultDomain
import com.callebex.stubs.whitelistedDomains
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilterListsSettingsTest {
    private val server: StubApiServer = startBackend()
    private val vower = server.createAccount("vic@example.org", "vower password", "Vic")
    /**
     * Linking makes the second account the vower's partner, which the approval steps below need.
     */
    private val partner = server.createAccount("pat@example.org", "partner password", "Pat").also { server.link(vower.subjectId, it) }
    private val vowerToken = signInDirectly(server, vower.email, "vower password").accountBearerToken!!

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.close()

    private fun open(destination: VowerSettingsDestination) = rule.runOnUiThread {
        rule.activity.selectedDestination = VowerDestination.Settings
        rule.activity.settingsDestination = destination
    }

    /**
     * Setting the same destination again would not change the activity's state, so the screen is
     * first switched to General and the UI goes idle before switching back.
     */
    private fun reopen(destination: VowerSettingsDestination) {
        open(VowerSettingsDestination.General)
        rule.waitForIdle()
        open(destination)
    }

    /**
     * The field is found by its current text or label. performTextReplacement replaces the whole
     * content, so typing again into the same field overwrites the earlier input.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /**
     * The cast fails the test with a ClassCastException when the call returned an Err.
     */
    private fun <T> ok(result: WhitelistResult<T>): T = (result as WhitelistResult.Ok).value

    private fun tokenOf(email: String, password: String) =
        (AuthApi().login(server.baseUrl, email, password) as AuthResult.Ok).value.token

    @Test fun whitelistRequestIsPendingUntilALinkedPartnerApprovesThenRemoved() {
        open(VowerSettingsDestination.Whitelist)
        // The input has a scheme, "www", upper case and a path. The list shows the bare
        // "example.org", while the server keeps requestedDomain exactly as typed.
        type("Site domain", "https://www.Example.org/path")
        rule.click("Send request")
        rule.waitForText("⏳ Pending")
        rule.onNodeWithText("example.org").assertExists()

        val api = WhitelistApi()
        val base = server.baseUrl
        val partnerToken = tokenOf(partner.email, "partner password")
        val entry = ok(api.requests(base, partnerToken, vower.subjectId)).single()
        assertEquals("https://www.Example.org/path", entry.requestedDomain)
        // A decision made with the vower's own token is refused: only a linked partner decides.
        val own = api.decide(base, vowerToken, vower.subjectId, entry.id, approve = true)
        assertEquals("A linked partner decides on site requests, not the Vower.", (own as WhitelistResult.Err).message)
        // An account that is not linked cannot read the vower's requests.
        server.createAccount("eve@example.org", "outsider password", "Eve")
        val outsider = api.requests(base, tokenOf("eve@example.org", "outsider password"), vower.subjectId)
        assertTrue(outsider is WhitelistResult.Err)

        // Approval by the partner adds an event, so the history reads pending then approved, and
        // the normalised domain joins the server's whitelist for the vower.
        val approved = ok(api.decide(base, partnerToken, vower.subjectId, entry.id, approve = true, note = "For work"))
        assertEquals(listOf("pending", "approved"), approved.events.map { it.toState })
        assertEquals(setOf("example.org"), server.whitelistedDomains(vower.subjectId))
        reopen(VowerSettingsDestination.Whitelist)
        rule.waitForText("✓ Active · For work")

        rule.click("Remove example.org")
        rule.waitForText("✕ Removed · For work")
        assertTrue(server.whitelistedDomains(vower.subjectId).isEmpty())
        // Once the vower has removed the entry, a later approval is refused with its own message.
        val late = api.decide(base, partnerToken, vower.subjectId, entry.id, approve = true)
        assertEquals("The Vower removed this site request.", (late as WhitelistResult.Err).message)
    }

    @Test fun blacklistEntryIsAddedToTheBlockListAndRemoved() {
        open(VowerSettingsDestination.SearchPolicy)
        // The domain is stored in lower case and is blocked only for the vower, not for the
        // partner.
        type("Domain to block", "Bad.Example")
        rule.click("Add to blacklist")
        rule.waitForText("Active block")
        assertEquals(setOf("bad.example"), server.blockedDomains(vower.subjectId))
        assertTrue(server.blockedDomains(partner.subjectId).isEmpty())

        // Adding a domain that is already listed is refused, and text with spaces fails the domain
        // check.
        type("Domain to block", "bad.example")
        rule.click("Add to blacklist")
        rule.waitForText("This domain is already on your blacklist.")
        type("Domain to block", "not a domain")
        rule.click("Add to blacklist")
        rule.waitForText("Enter a domain such as example.org.")

        rule.click("Unblock bad.example")
        rule.waitForText("Removed")
        assertTrue(server.blockedDomains(vower.subjectId).isEmpty())
        rule.onNodeWithText("Not enforced on this phone").assertExists()
    }

    /**
     * An approved recommendation applies beyond the submitter: after review, the partner's blocked
     * set holds it too.
     */
    @Test fun adultDomainRecommendationIsListedAndBlocksEveryoneOnceApproved() {
        open(VowerSettingsDestination.SearchPolicy)
        type("Domain to recommend", "adult.example")
        type("Reason (optional)", "Explicit content")
        rule.click("Submit recommendation")
        rule.waitForText("Submitted")

        val submission = (AdultDomainApi().submissions(server.baseUrl, vowerToken, vower.subjectId)
            as AdultDomainResult.Ok).value.single()
        assertEquals("Explicit content", submission.reason)
        server.reviewAdultDomain(submission.id, "approved", "Confirmed")
        reopen(VowerSettingsDestination.SearchPolicy)
        rule.waitForText("Approved for blocking · Confirmed")
        assertEquals(setOf("adult.example"), server.blockedDomains(partner.subjectId))
    }

    /**
     * Whitelist: deletedAt turns "denied" into Removed but leaves "approved" Active, and an
     * unknown state shows as Pending. Blacklist: an unknown state is shown as it stands. Adult
     * domains: "Approved" in capitals does not match and falls back to Submitted.
     */
    @Test fun statusLabelsAndRefusalsBeforeAnyRequest() {
        fun wl(state: String, deletedAt: String? = null) =
            WhitelistEntry("w", "a.org", "a.org", "", state, "", null, null, deletedAt, emptyList()).statusLabel()
        assertEquals(listOf("✓ Active", "✕ Denied", "✕ Removed", "⏳ Pending", "✓ Active"),
            listOf(wl("approved"), wl("denied"), wl("denied", "t"), wl("odd"), wl("approved", "t")))
        fun bl(state: String) = BlacklistEntry("b", "a.org", "a.org", "", state, null, "", null, null, null, emptyList()).statusLabel()
        assertEquals(listOf("Active block", "Removed", "paused"), listOf(bl("active"), bl("removed"), bl("paused")))
        fun ad(status: String) = AdultDomainSubmission("s", "a.org", "a.org", null, status, "", null, null, emptyList()).statusLabel()
        assertEquals(listOf("Deferred for review", "Rejected", "Removed from blocking", "Submitted"),
            listOf(ad("deferred"), ad("rejected"), ad("removed"), ad("Approved")))

        // A blank token or a whitespace-only subject is refused with a message, and the calls
        // return equal Err values instead of making a request.
        val base = server.baseUrl
        assertEquals(WhitelistResult.Err("Sign in before managing whitelist requests."), WhitelistApi().create(base, "", "s", "a.org"))
        assertEquals(WhitelistResult.Err("Select a linked Vower before loading whitelist requests."), WhitelistApi().requests(base, "t", " "))
        assertEquals(BlacklistResult.Err("Sign in before managing blacklist entries."), BlacklistApi().add(base, "", "s", "a.org"))
        assertEquals(AdultDomainResult.Err("Sign in before submitting blocked-domain requests."), AdultDomainApi().submit(base, "", "s", "a.org", null))
    }
}
