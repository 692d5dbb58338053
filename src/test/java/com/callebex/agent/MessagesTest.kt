/*
 * Checks MainActivity's messaging against a local backend with two linked accounts. The compose
 * rule starts empty and launch opens the activity through ActivityScenario, so a test can sign in
 * first or pass a deep-link intent; stop closes the scenario before the server. The partner's side
 * is driven directly through MessageApi with bobToken, which logs in only when it is first used.
 * The UI tests cover sending, live sync with a notification and its clearing, and a message deep
 * link held through sign-in. The last test checks the pure decision functions and the refusals
 * MessageApi makes before any request.
 */
package com.callebex.agent

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callebex.stubs.StubApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private val server: StubApiServer = startBackend()
    private val ann = server.createAccount("ann@example.org", "ann password", "Ann")
    private val bob = server.createAccount("bob@example.org", "bob password", "Bob").also { server.link(ann.subjectId, it) }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use wraps the notification service as it currently is.
     */
    private val notifications get() = shadowOf(app.getSystemService(Application.NOTIFICATION_SERVICE) as NotificationManager)
    private val bobToken by lazy { (AuthApi().login(server.baseUrl, bob.email, "bob password") as AuthResult.Ok).value.token }
    private var scenario: ActivityScenario<MainActivity>? = null

    @get:Rule val rule = createEmptyComposeRule()

    @After fun stop() { scenario?.close(); server.close() }

    /**
     * onActivity runs its block before launch returns, so the activity is set; the scenario is
     * kept for stop to close.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        lateinit var activity: MainActivity
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        return activity
    }

    /**
     * single() fails unless the partner account sees exactly one thread.
     */
    private fun bobThread() = (MessageApi().threads(server.baseUrl, bobToken) as MessageResult.Ok).value.single()
    private fun bobSends(text: String) = MessageApi().send(server.baseUrl, bobToken, bobThread().id, text)
    /**
     * Requiring a click action picks the navigation entry rather than any other "Messages" text.
     */
    private fun openMessages() = rule.onNode(hasText("Messages") and hasClickAction()).performClick()
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test fun messageSentInTheAppReachesThePartner() {
        signInDirectly(server, ann.email, "ann password")
        launch()
        openMessages()
        rule.waitForText("Bob")
        rule.click("Bob")
        rule.waitForText("No messages yet.")
        type("Message", "Call me tonight")
        rule.click("Send")
        rule.waitForText("You")
        // Seen from the partner, the message is not their own and leaves one unread. The thread
        // label adds a handle in parentheses, which messengerDisplayName removes.
        val seen = (MessageApi().listMessages(server.baseUrl, bobToken, bobThread().id) as MessageResult.Ok).value.single()
        assertEquals("Call me tonight", seen.body)
        assertEquals("Ann", messengerDisplayName(seen.senderDisplayLabel))
        assertFalse(seen.senderIsSelf)
        assertEquals(1, bobThread().unreadCount)
        assertEquals("Ann (ann)", bobThread().displayLabel)
        // Text being typed survives a partner's message arriving above it.
        type("Message", "Are you there?")
        bobSends("Yes").also { rule.mainClock.advanceTimeBy(MESSAGE_LIVE_SYNC_MS) }
        rule.waitForText("Yes")
        rule.onNode(hasSetTextAction() and hasText("Are you there?")).assertExists()
    }

    @Test fun partnerMessageArrivesBySyncNotifiesAndOpeningTheThreadClearsIt() {
        // Granting the permission lets the sync post the local message notification checked below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val store = signInDirectly(server, ann.email, "ann password")
        launch()
        openMessages()
        rule.waitForText("No messages yet")
        bobSends("Are you OK?")
        rule.mainClock.advanceTimeBy(MESSAGE_LIVE_SYNC_MS)
        rule.waitForText("1 unread")
        val thread = bobThread()
        // The notification opens a deep link naming the thread and the signed-in subject, and the
        // store remembers which thread it points at.
        val link = shadowOf(notifications.getNotification(LOCAL_MESSAGE_NOTIFICATION_ID).contentIntent).savedIntent.data
        assertEquals("callebex://notify?target=messages&type=message&threadId=${thread.id}&subjectId=${ann.subjectId}", link.toString())
        assertEquals(thread.id, store.pendingMessageNotificationThreadId)
        // Opening the thread cancels the notification, clears the pending flag, and marks it read,
        // so the server's unread count drops to 0.
        rule.click("Bob")
        rule.waitForText("Are you OK?")
        assertFalse(store.pendingMessageNotificationActive)
        assertNull(notifications.getNotification(LOCAL_MESSAGE_NOTIFICATION_ID))
        rule.click("Back to conversations")
        rule.waitForText("Are you OK?")
        assertEquals(0, (MessageApi().threads(server.baseUrl, store.accountBearerToken!!) as MessageResult.Ok).value.single().unreadCount)
    }

    @Test fun messagesLinkIsHeldUntilSignInAndDisclosureThenOpensTheThread() {
        bobSends("Checking in")
        // The link is built from push data and passed at launch, before anyone has signed in.
        val link = PushNotificationRouter.fromData(mapOf("type" to "message", "threadId" to bobThread().id)).deepLink
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java))
        assertTrue(activity.hasPendingMessagesDestination)
        type("Email", ann.email)
        type("Password", "ann password")
        rule.click("Sign in")
        // Until the disclosure is accepted, the pending destination is held and the tab stays on
        // Today.
        rule.waitForText("Monitoring disclosure")
        assertEquals(VowerDestination.Today, activity.selectedDestination)
        rule.click("I understand and accept")
        rule.waitForText("Checking in")
        assertEquals(bobThread().id, activity.selectedMessageThreadId)
        assertFalse(activity.hasPendingMessagesDestination)
        // A questionnaire target routes back to Today.
        rule.runOnIdle { activity.handleNotifyIntent(Intent(Intent.ACTION_VIEW, Uri.parse("callebex://notify?target=questionnaire"))) }
        assertEquals(VowerDestination.Today, activity.selectedDestination)
    }

    @Test fun rulesTheMessagesScreenRestsOn() {
        // In the cases checked, Apply needs all three arguments true, None follows from a false
        // first argument, and the rest Hold.
        assertEquals(PendingMessagesDecision.Hold, pendingMessagesDestinationDecision(true, true, false))
        assertEquals(PendingMessagesDecision.Hold, pendingMessagesDestinationDecision(true, false, true))
        assertEquals(PendingMessagesDecision.Apply, pendingMessagesDestinationDecision(true, true, true))
        assertEquals(PendingMessagesDecision.None, pendingMessagesDestinationDecision(false, true, true))
        assertFalse(shouldRouteToTodayAfterEnroll(VowerDestination.Messages))
        assertTrue(shouldRouteToTodayAfterEnroll(VowerDestination.Settings))
        assertTrue(messageRefreshDrivesPullSpinner(silent = false))
        assertFalse(messageRefreshDrivesPullSpinner(silent = true))
        // A tiny pull offset does not show the indicator, but a larger one does.
        assertFalse(pullIndicatorVisible(refreshing = false, verticalOffset = 0.4f))
        assertTrue(pullIndicatorVisible(refreshing = false, verticalOffset = 12f))
        assertTrue(shouldShowMessageThreadDetail(VowerDestination.Messages, "thread-1"))
        assertFalse(shouldShowMessageThreadDetail(VowerDestination.Messages, " "))
        assertFalse(shouldShowMessageThreadDetail(VowerDestination.Today, "thread-1"))
        // The parenthesised suffix is removed only when text remains before it; " (ann1)" stays
        // "(ann1)".
        assertEquals("Ann", messengerDisplayName("Ann (ann1)"))
        assertEquals("(ann1)", messengerDisplayName(" (ann1)"))
        // A message with no body is shown as the removal notice.
        val redacted = MessageItem("m", "t", null, "Bob", false, null, "2026-01-01T00:00:00Z", "2026-01-01T00:00:00Z")
        assertEquals("This message was removed.", messageBodyText(redacted))
        // The transport throws if it is called, so these Err results prove the checks for a blank
        // body, token and thread run before any request.
        val offline = MessageApi { error("no request expected") }
        assertEquals(MessageResult.Err("Enter a message before sending."), offline.send("http://127.0.0.1:1", "token", "t", "  "))
        assertEquals(MessageResult.Err("Sign in before opening messages."), offline.threads("http://127.0.0.1:1", ""))
        assertEquals(MessageResult.Err("Choose a conversation first."), offline.markRead("http://127.0.0.1:1", "token", ""))
    }
}
