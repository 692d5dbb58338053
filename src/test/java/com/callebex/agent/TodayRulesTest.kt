/*
 * Checks the daily check-in rules against a loopback stub server with one password account, and
 * also tests pure helpers that need no server. JUnit builds a fresh instance per test, so each
 * test gets its own server, account and session, and the server closes after it. One test follows
 * a day from having no entry, through a midnight UTC deadline that marks it missed, to a late
 * answer. One shows that bad input is refused before any connection opens. One covers card order,
 * answer parsing and the local date.
 */
package com.callebex.agent

import com.callebex.stubs.StubApiServer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodayRulesTest {
    /**
     * Initialisers run in declaration order. The server must be started before baseUrl is read,
     * and the account must exist before the login below asks for a session.
     */
    private val server: StubApiServer = StubApiServer().start()
    private val api = CheckinApi()
    private val vower = server.createAccount("vic@example.org", "long password", "Vic")
    private val token = login("vic@example.org")

    @After fun stop() = server.close()

    private fun login(email: String) = (AuthApi().login(server.baseUrl, email, "long password") as AuthResult.Ok).value.token

    private val allNo = CheckinAnswers(false, false, false, false, false, false)

    @Test fun noEntryIsNotFoundAndAPassedDeadlineMarksTheDayMissedUntilAnswered() {
        val day = LocalDate.now(ZoneOffset.UTC)
        val (today, tomorrow) = day.toString() to day.plusDays(1).toString()
        // Tomorrow, not today: today's default 21:00 UTC deadline may already have passed.
        assertEquals(CheckinResult.NotFound, api.entry(server.baseUrl, token, vower.subjectId, tomorrow))
        // A 00:00 deadline in UTC has passed at every moment of the UTC day, so today counts as
        // overdue whenever the test runs.
        val settings = (api.updateSettings(server.baseUrl, token, vower.subjectId, "00:00", "UTC") as CheckinResult.Ok).value
        assertTrue(questionnairePastDeadline(Instant.now(), null, today, settings.deadlineTime, settings.timezone))
        val missed = (api.entry(server.baseUrl, token, vower.subjectId, today) as CheckinResult.Ok).value
        assertTrue(missed.submittedAt == null && missed.missedAt != null)
        val entries = (api.entries(server.baseUrl, token, vower.subjectId) as CheckinResult.Ok).value
        assertEquals(missed.id, oldestUnsubmittedMissedCheckin(entries, today)?.id)
        // The entry's own deadline instant decides overdue even when the settings time would not.
        assertTrue(questionnairePastDeadline(Instant.now(), missed.deadlineAt, today, "23:59", "UTC"))

        // The notes are a single space on purpose, because the read-back below expects them stored
        // as null. The cast alone checks that the submit succeeded.
        api.submit(server.baseUrl, token, vower.subjectId, today, allNo, " ") as CheckinResult.Ok
        val after = (api.entries(server.baseUrl, token, vower.subjectId) as CheckinResult.Ok).value
        assertNull(oldestUnsubmittedMissedCheckin(after, today))
        assertNull(after.single().notes)
        assertEquals(CheckinResult.Err("That day has not started yet."), api.submit(server.baseUrl, token, vower.subjectId, tomorrow, allNo, null))
    }

    @Test fun badInputNeverLeavesThePhone() {
        // Any attempt to open a connection throws, so each Err below proves the input was rejected
        // locally. Port 9 on loopback is never dialled.
        val refuse = CheckinApi(openConnection = { error("no request expected") })
        assertEquals(CheckinResult.Err("Enter the deadline as HH:MM, for example 21:00."), refuse.updateSettings("http://127.0.0.1:9", token, "s", "9pm", "UTC"))
        assertEquals(CheckinResult.Err("Check-in date must be YYYY-MM-DD."), refuse.entry("http://127.0.0.1:9", token, "s", "today"))
        assertEquals(CheckinResult.Err("Enroll this device before opening the questionnaire."), refuse.settings("http://127.0.0.1:9", token, " "))
    }

    @Test fun todayOrderingAnswersAndTimezoneDefaults() {
        assertEquals(listOf(TodayFocus.Scripture, TodayFocus.Questionnaire), todayCardOrder(null, false))
        assertEquals(listOf(TodayFocus.Questionnaire, TodayFocus.Scripture), todayCardOrder(null, true))
        assertEquals(TodayFocus.Scripture, todayCardOrder(TodayFocus.Scripture, true).first())
        assertNull(checkinAnswersOf(CHECKIN_QUESTIONS.associate { (key, _) -> key to true } - "gotInWord"))
        assertEquals(CheckinAnswers(true, true, true, true, true, true), checkinAnswersOf(CHECKIN_QUESTIONS.associate { (key, _) -> key to true }))
        // Kiritimati is fourteen hours ahead of UTC, so 11:00 UTC is already 01:00 on the next
        // local day.
        assertEquals("2026-03-01", checkinDateFor(CheckinSettings("s", "21:00", "Pacific/Kiritimati"), Instant.parse("2026-02-28T11:00:00Z")))
    }
}
