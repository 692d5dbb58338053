/*
 * Drives MainActivity's sign-in screens under Robolectric against a stub backend, which each test
 * instance starts and which is closed after each test. The tests cover account creation with the
 * monitoring disclosure and sign-out, a login error reported by the server, and an empty-field
 * check made by the client.
 */
package com.callebex.agent

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.callebex.stubs.StubApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    private val server: StubApiServer = startBackend()

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.close()

    /**
     * Finds the editable node that matches the label and types into it, so each label must match
     * exactly one text field for onNode to succeed.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test fun createAccountSignInAcceptDisclosureThenSignOut() {
        rule.click("Create an account")
        type("Email", "ann@example.org")
        type("Password", "correct horse")
        type("Your first name", "Ann")
        rule.click("Create account")
        // Creating an account goes through the backend, so the test waits for the disclosure
        // screen instead of asserting at once.
        rule.waitForText("Monitoring disclosure")
        rule.onNodeWithText(PlayReadiness.monitoringDisclosureItems.first()).assertExists()
        rule.click("I understand and accept")
        rule.onNodeWithText("Review").assertIsDisplayed()
        // Accepting must persist exactly the current disclosure version in the activity's store.
        assertEquals(PlayReadiness.MONITORING_DISCLOSURE_VERSION, rule.activity.store.monitoringDisclosureVersion)
        // signOut runs on the UI thread. Afterwards the clickable Sign in control is back and the
        // stored bearer token is gone.
        rule.runOnUiThread { rule.activity.signOut() }
        rule.onNode(hasText("Sign in") and hasClickAction()).assertExists()
        assertNull(rule.activity.store.accountBearerToken)
    }

    @Test fun wrongPasswordShowsTheServersMessage() {
        server.createAccount("bob@example.org", "right password", "Bob")
        type("Email", "bob@example.org")
        type("Password", "wrong password")
        rule.click("Sign in")
        // The expected text comes from the stub server's reply, so it shows the screen passing the
        // server's message through.
        rule.waitForText("Email or password is incorrect.")
    }

    @Test fun emptyFieldsAreRefusedBeforeAnyRequest() {
        rule.click("Sign in")
        // No wait is used here, because the message is expected as soon as the click is handled.
        rule.onNodeWithText("Enter your email and password.").assertIsDisplayed()
    }
}
