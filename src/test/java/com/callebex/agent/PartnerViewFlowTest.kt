/*
 * Tests a linked partner reading a vower's record in MainActivity's Partner View against a local
 * backend. The property initializers and init run before the rule below launches the activity.
 * Together they seed the vower's data through the real API clients: enrollment with a device key,
 * two heartbeats, a whitelist request, the link, a check-in sent twice and a message. Then they
 * sign the partner in. Helpers select the vower and expand Partner View sections by the start of
 * their content description. One test reads alerts, protection, answers and the web page; the
 * other approves the whitelist request and replies in the vower's thread.
 */
package com.callebex.agent

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A linked partner reads a Vower's record in the Partner View, against the stub. */
@RunWith(RobolectricTestRunner::class)
class PartnerViewFlowTest {
    private val server = startBackend()
    private val base = server.baseUrl
    private val vic = server.createAccount("vic@example.org", "vic password", "Vic")
    private val vicToken = (AuthApi().login(base, "vic@example.org", "vic password") as AuthResult.Ok).value.token
    /**
     * Set in init once linking has created the thread.
     */
    private val vicThread: String

    init {
        // Vic's phone enrolls and beats: one clean beat, then one with the VPN revoked and a proxy app.
        val phone = EnrollmentApi().enroll(base, vicToken, "Vic's Pixel", "Android 15") { challenge ->
            DeviceKey.getOrCreate(challenge)
            DeviceKey.publicSpkiBase64() to null
        }
        // Sequence numbers rise from 1 to 2; the second beat carries the tamper flag, the proxy
        // package and the battery level shown below.
        Heartbeat.send(base, phone.deviceId!!, 1, battery = 80)
        Heartbeat.send(base, phone.deviceId, 2, battery = 79, flags = listOf("vpn_revoked"), proxyPackages = listOf("org.proxy.app"))
        WhitelistApi().create(base, vicToken, vic.subjectId, "example.org")
        server.link(vic.subjectId, server.createAccount("pat@example.org", "pat password", "Pat"))
        // Vic answers today's check-in asking for follow-up, edits it, and writes to Pat.
        val answers = CheckinAnswers(true, true, false, false, false, needsPartnerFollowup = true)
        // Sending twice for the same UTC date is what makes the answer show as edited.
        repeat(2) { CheckinApi().submit(base, vicToken, vic.subjectId, LocalDate.now(ZoneOffset.UTC).toString(), answers, "Rough evening") }
        vicThread = (MessageApi().threads(base, vicToken) as MessageResult.Ok).value.single().id
        MessageApi().send(base, vicToken, vicThread, "Call me tonight?")
        // The partner signs in last, so the activity opens on the partner's account.
        signInDirectly(server, "pat@example.org", "pat password")
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.close()

    private val app get() = rule.activity

    private fun chooseVic() {
        rule.click("Vic")
        rule.waitForText("Selected")
    }

    private fun review() = rule.onNode(hasText("Review") and hasClickAction()).performClick()

    /**
     * Sections are found by a content description that begins with the label and ": ", then
     * scrolled into view before the click.
     */
    private fun section(label: String) =
        rule.onNode(hasContentDescription("$label: ", substring = true) and hasClickAction()).performScrollTo().performClick()

    private fun exists(text: String) = rule.onNodeWithText(text, substring = true).assertExists()

    @Test fun partnerSeesAlertsProtectionAndAnswersFromTheVowersPhoneAndOpensTheWebPage() {
        review()
        rule.waitForText("Vic")
        chooseVic()
        rule.waitForText("Needs attention")
        // Choosing the vower stores the vower's subject as the partner's current selection.
        assertEquals(vic.subjectId, app.store.partnerSubjectId)
        exists("Tampering detected")

        section("Alerts")
        rule.waitForText(tamperFlagLabel("vpn_revoked"), substring = true)
        exists("Ongoing for")
        exists("$PROXY_PACKAGE_LABEL: org.proxy.app")

        section("Protection")
        rule.waitForText("Online · last heartbeat", substring = true)
        exists("Battery 79%")
        exists("Attestation: not provided")
        exists("Filter tunnel up: no")

        section("Answers")
        rule.waitForText("Edited · Follow-up asked", substring = true)
        exists("Did you spend time with God today?: Yes")
        exists("Notes: Rough evening")

        // Someone who is not linked is refused the same reads.
        server.createAccount("eve@example.org", "eve password", "Eve")
        val eve = (AuthApi().login(base, "eve@example.org", "eve password") as AuthResult.Ok).value.token
        assertEquals(RelationshipResult.Err("account is not the requested subject"), ProtectionApi().alerts(base, eve, vic.subjectId))

        rule.click("Open partner web page")
        rule.waitForText("Vic on the web")
        // The page's title node must be wider than it is tall.
        rule.onNodeWithText("Vic on the web").fetchSemanticsNode().size.let { assertTrue(it.width > it.height) }
        // The open URL comes from PartnerWebUrls, and Close clears it back to null.
        assertEquals(PartnerWebUrls.vower(app.store.webBaseUrl, vic.subjectId), app.partnerWebViewUrl)
        rule.onNode(hasText("Close") and hasClickAction()).performClick()
        rule.waitForIdle()
        assertNull(app.partnerWebViewUrl)
    }

    @Test fun whitelistApprovalIsActiveOnTheVowersSideAndTheReplyReachesTheirThread() {
        review()
        section("Whitelist")
        // Before a vower is selected, the whitelist section shows the refusal instead of loading.
        rule.waitForText("Select a linked Vower before loading whitelist requests.")
        chooseVic()
        rule.waitForText("Approve example.org")
        rule.click("Approve example.org")
        rule.waitForText("example.org approved.")
        exists("✓ Active")
        // Read with the vower's token, the same request now shows as active.
        val vowerSide = (WhitelistApi().requests(base, vicToken, vic.subjectId) as WhitelistResult.Ok).value.single()
        assertEquals("✓ Active", vowerSide.statusLabel())

        section("Messages")
        rule.waitForText("Call me tonight? ·", substring = true)
        rule.onNode(hasSetTextAction() and hasText("Reply")).performScrollTo().performTextInput("On my way")
        rule.click("Send reply")
        rule.waitForText("On my way ·", substring = true)
        // The reply must be the newest message in the vower's thread.
        assertEquals("On my way", (MessageApi().listMessages(base, vicToken, vicThread) as MessageResult.Ok).value.last().body)
    }
}
