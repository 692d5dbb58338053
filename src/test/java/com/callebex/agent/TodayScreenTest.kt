/*
 * Drives MainActivity through a Compose test rule against a stub backend, then checks each screen
 * action by reading the result straight from the server through the plain API clients. The account
 * and its signed-in store are made in field initialisers. JUnit runs these before the rule
 * launches the activity, so the app starts already signed in. The three tests cover saving and
 * removing today's passage, submitting and then editing the questionnaire, and setting a deadline
 * through the UI that makes today overdue and missed.
 */
package com.callebex.agent

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.callebex.stubs.StubApiServer
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodayScreenTest {
    private val server: StubApiServer = startBackend()
    private val vower = server.createAccount("vera@example.org", "long password", "Vera")
    // A base URL saved with a trailing slash reaches the same routes.
    private val store = signInDirectly(server, "vera@example.org", "long password").also { it.baseUrl = server.baseUrl + "/" }
    /**
     * The !! assumes signInDirectly left a bearer token in the store. The tests reuse that token
     * for their direct API calls.
     */
    private val token = store.accountBearerToken!!

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.close()

    /**
     * Each answer button is found by its content description: the question text followed by Yes or
     * No. Scrolling first brings lower questions into view before the click.
     */
    private fun answer(question: String, yes: Boolean) =
        rule.onNode(hasContentDescription("$question ${if (yes) "Yes" else "No"}")).performScrollTo().performClick()

    private fun readBack(): CheckinEntry {
        // Uses the date the activity shows rather than today's UTC date, so the read-back reaches
        // the same entry even when the device zone is on another day.
        val date = rule.activity.checkinDate!!
        return (CheckinApi().entry(server.baseUrl, token, vower.subjectId, date) as CheckinResult.Ok).value
    }

    @Test fun todaysScriptureIsShownAndSaved() {
        val daily = (ScriptureApi().today(server.baseUrl, token, vower.subjectId) as ScriptureResult.Ok).value
        rule.waitForText(daily.passage.reference)
        rule.click("Save passage")
        rule.waitForText("Remove from saved")
        val saved = (ScriptureApi().saved(server.baseUrl, token, vower.subjectId) as ScriptureResult.Ok).value
        assertEquals(listOf(daily.passage.id), saved.map { it.id })
        rule.click("Remove from saved")
        rule.waitForText("Save passage")
        assertEquals(emptyList<ScripturePassage>(), (ScriptureApi().saved(server.baseUrl, token, vower.subjectId) as ScriptureResult.Ok).value)
    }

    @Test fun questionnaireSubmittedEditedAndReadBack() {
        rule.waitForText("Submit questionnaire")
        // The first load established the device timezone for the deadline.
        rule.waitUntil(10_000) { rule.waitForIdle(); store.timezoneEstablished }
        assertEquals(ZoneId.systemDefault().id, rule.activity.checkinSettings?.timezone)
        val yes = setOf("spentTimeWithGod", "needsPartnerFollowup")
        CHECKIN_QUESTIONS.forEach { (key, question) -> answer(question, key in yes) }
        rule.onNode(hasSetTextAction() and hasText("Notes (optional)")).performTextInput("Hard afternoon")
        rule.click("Submit questionnaire")
        rule.waitForText("Submitted")
        val entry = readBack()
        assertEquals(CHECKIN_QUESTIONS.associate { (key, _) -> key to (key in yes) }, entry.answers)
        assertEquals("Hard afternoon", entry.notes)
        // With these answers, the test expects only gotInWord to count as unfavourable, a
        // follow-up to be flagged and no edit yet.
        assertEquals(listOf("gotInWord"), entry.unfavorableAnswerKeys)
        assertTrue(entry.needsFollowUp && !entry.edited)

        rule.click("Edit answers")
        // The test relies on the second question being the one whose No was unfavourable, since
        // turning it to Yes must leave no unfavourable answers.
        answer(CHECKIN_QUESTIONS[1].second, true)
        rule.click("Save changes")
        rule.waitForText("Submitted and edited")
        val edited = readBack()
        assertTrue(edited.edited && edited.unfavorableAnswerKeys.isEmpty())
        // Editing must keep the original submission time while setting the edited flag.
        assertEquals(entry.submittedAt, edited.submittedAt)
    }

    @Test fun deadlineSetThroughTheUiMakesTodayOverdueAndLeads() {
        // The first load's own save of the device timezone ends before this test saves a deadline.
        rule.waitUntil(10_000) { rule.waitForIdle(); store.timezoneEstablished }
        rule.waitForText("Deadline 9:00 PM")
        rule.click("Deadline 9:00 PM")
        // 25:00 is out of range. The error text must appear, and the label must still read 9:00 PM
        // when the dialog is opened again.
        rule.onNode(hasSetTextAction() and hasText("Deadline (HH:MM, 24-hour)")).performTextReplacement("25:00")
        rule.click("Save deadline")
        rule.waitForText("Enter the deadline as HH:MM", substring = true)
        rule.click("Deadline 9:00 PM")
        rule.onNode(hasSetTextAction() and hasText("Deadline (HH:MM, 24-hour)")).performTextReplacement("00:00")
        rule.click("Save deadline")
        // From 21:00 the default deadline has passed already: the saved deadline is this step's result.
        rule.waitForText("Deadline 12:00 AM")
        rule.waitForText("Questionnaire overdue")
        rule.onNode(hasText("Enter the deadline as HH:MM", substring = true)).assertDoesNotExist()
        assertTrue(rule.activity.questionnaireOverdue())
        assertEquals(TodayFocus.Questionnaire, todayCardOrder(rule.activity.todayFocus, true).first())
        // The server marked today missed at its deadline; answering late keeps that mark.
        rule.waitUntil(10_000) { rule.activity.todayCheckin?.missedAt != null }
        CHECKIN_QUESTIONS.forEach { (_, question) -> answer(question, false) }
        rule.click("Submit questionnaire")
        rule.waitForText("Submitted")
        val entry = readBack()
        assertTrue(entry.submittedAt != null && entry.missedAt != null)
        rule.onNode(hasText("Questionnaire overdue")).assertDoesNotExist()
    }
}
