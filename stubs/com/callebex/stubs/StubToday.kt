/*
 * Stand-in for the API server's Today endpoints: daily Scripture (a small set of public-domain KJV
 * verses, a daily pick by date, search, saved passages), the daily check-in (settings with deadline
 * and timezone, entries, submit and edit, missed marking once a day's deadline passes) and the
 * entitlement status, which answers unpaid unless a test marked the subject paid.
 */
package com.callebex.stubs

import com.callebex.stubs.StubApiServer.ApiError
import com.callebex.stubs.StubApiServer.Companion.array
import com.callebex.stubs.StubApiServer.Companion.ok
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

private class StubPassage(val id: String, val reference: String, val text: String, val themes: List<String>)

private val PASSAGES = listOf(
    StubPassage("psalm-119-11", "Psalm 119:11", "Thy word have I hid in mine heart, that I might not sin against thee.", listOf("word", "purity")),
    StubPassage("1-corinthians-10-13", "1 Corinthians 10:13", "There hath no temptation taken you but such as is common to man: but God is faithful, who will not suffer you to be tempted above that ye are able; but will with the temptation also make a way to escape, that ye may be able to bear it.", listOf("temptation", "faithfulness")),
    StubPassage("matthew-5-8", "Matthew 5:8", "Blessed are the pure in heart: for they shall see God.", listOf("purity")),
    StubPassage("psalm-51-10", "Psalm 51:10", "Create in me a clean heart, O God; and renew a right spirit within me.", listOf("purity", "repentance")),
    StubPassage("james-5-16", "James 5:16", "Confess your faults one to another, and pray one for another, that ye may be healed.", listOf("accountability", "prayer")),
    StubPassage("proverbs-27-17", "Proverbs 27:17", "Iron sharpeneth iron; so a man sharpeneth the countenance of his friend.", listOf("accountability", "friendship")),
    StubPassage("1-john-1-9", "1 John 1:9", "If we confess our sins, he is faithful and just to forgive us our sins, and to cleanse us from all unrighteousness.", listOf("forgiveness", "repentance")),
    StubPassage("galatians-5-16", "Galatians 5:16", "This I say then, Walk in the Spirit, and ye shall not fulfil the lust of the flesh.", listOf("temptation", "spirit")),
)

private val ANSWER_KEYS = listOf(
    "spentTimeWithGod", "gotInWord", "entertainedImpureThoughts", "lookedAtWrongThing", "tookImmoralAction", "needsPartnerFollowup",
)

/** Answers whose favorable value is "yes"; for the other questions "yes" is unfavorable. */
private val YES_IS_FAVORABLE = setOf("spentTimeWithGod", "gotInWord")

private class StubCheckinSettings(var deadlineTime: String, var timezone: String, val since: LocalDate) {
    val zone: ZoneId get() = ZoneId.of(timezone)
    fun today(now: Instant): LocalDate = now.atZone(zone).toLocalDate()
    fun deadline(date: LocalDate): Instant = LocalDateTime.of(date, LocalTime.parse(deadlineTime)).atZone(zone).toInstant()
}

private class StubCheckinEntry(val id: String, val subjectId: String, val date: LocalDate, val deadlineAt: Instant) {
    var answers = JSONObject()
    var notes: String? = null
    var submittedAt: Instant? = null
    var editedAt: Instant? = null
    var missedAt: Instant? = null

    fun json(): JSONObject {
        val unfavorable = ANSWER_KEYS.filter { it != "needsPartnerFollowup" && answers.has(it) }
            .filter { answers.getBoolean(it) != (it in YES_IS_FAVORABLE) }
        return JSONObject()
            .put("id", id)
            .put("subjectId", subjectId)
            .put("date", date.toString())
            .put("deadlineAt", deadlineAt.toString())
            .put("answers", answers)
            .put("notes", notes ?: JSONObject.NULL)
            .put("submittedAt", submittedAt?.toString() ?: JSONObject.NULL)
            .put("edited", editedAt != null)
            .put("editedAt", editedAt?.toString() ?: JSONObject.NULL)
            .put("missedAt", missedAt?.toString() ?: JSONObject.NULL)
            .put("unfavorableAnswerKeys", JSONArray(unfavorable))
            .put("needsFollowUp", answers.optBoolean("needsPartnerFollowup", false))
    }
}

/** Endpoints of the stub API server for this part of the app (see [StubApiServer]). */
internal fun StubApiServer.installToday() {
    val saved = HashMap<String, LinkedHashMap<String, Instant>>()
    val settings = HashMap<String, StubCheckinSettings>()
    val entries = HashMap<String, java.util.TreeMap<LocalDate, StubCheckinEntry>>()

    /** Only the Vower itself may change its own Today data; partners read through [accountFor]. */
    fun ownSubject(req: StubApiServer.Request, subjectId: String) {
        if (accountOf(req).subjectId != subjectId) throw ApiError(403, "account is not the requested subject", "forbidden")
    }

    fun settingsOf(subjectId: String): StubCheckinSettings =
        settings.getOrPut(subjectId) { StubCheckinSettings("21:00", "UTC", LocalDate.now(ZoneOffset.UTC)) }

    fun settingsJson(subjectId: String): JSONObject = settingsOf(subjectId).let {
        JSONObject().put("subjectId", subjectId).put("deadlineTime", it.deadlineTime).put("timezone", it.timezone)
    }

    fun entriesOf(subjectId: String) = entries.getOrPut(subjectId) { java.util.TreeMap() }

    /** Marks every day since the check-in began whose deadline passed without answers as missed. */
    fun sweepMissed(subjectId: String) {
        val s = settingsOf(subjectId)
        val now = Instant.now()
        var date = s.since
        while (!date.isAfter(s.today(now))) {
            val deadline = s.deadline(date)
            if (now.isAfter(deadline)) {
                val entry = entriesOf(subjectId).getOrPut(date) { StubCheckinEntry(newId("chk"), subjectId, date, deadline) }
                if (entry.submittedAt == null && entry.missedAt == null) entry.missedAt = entry.deadlineAt
            }
            date = date.plusDays(1)
        }
    }

    fun passageJson(subjectId: String?, p: StubPassage): JSONObject {
        val savedAt = subjectId?.let { saved[it]?.get(p.id) }
        return JSONObject().put("id", p.id).put("reference", p.reference).put("text", p.text)
            .put("themes", JSONArray(p.themes)).put("saved", savedAt != null).put("savedAt", savedAt?.toString() ?: JSONObject.NULL)
    }

    fun passage(id: String) = PASSAGES.firstOrNull { it.id == id } ?: throw ApiError(404, "No such Scripture passage.", "not_found")

    route("GET", "/scripture/subjects/([^/]+)/today") { req ->
        val sid = req.groups[0]
        accountFor(req, sid)
        val date = settings[sid]?.today(Instant.now()) ?: LocalDate.now(ZoneOffset.UTC)
        val pick = PASSAGES[Math.floorMod(date.toEpochDay(), PASSAGES.size.toLong()).toInt()]
        ok(JSONObject().put("dailyScripture", JSONObject()
            .put("date", date.toString()).put("theme", pick.themes.first()).put("passage", passageJson(sid, pick))))
    }
    route("GET", "/scripture/subjects/([^/]+)/saved") { req ->
        val sid = req.groups[0]
        accountFor(req, sid)
        val ids = saved[sid].orEmpty().entries.sortedByDescending { it.value }.map { it.key }
        ok(JSONObject().put("passages", array(ids.map { passageJson(sid, passage(it)) })))
    }
    route("GET", "/scripture/search") { req ->
        val account = accountOf(req)
        val q = req.query["q"].orEmpty().trim().lowercase()
        if (q.length < 2) throw ApiError(400, "Search with at least two letters.", "query_too_short")
        val limit = req.query["limit"]?.toIntOrNull()?.coerceIn(1, 10) ?: 5
        val hits = PASSAGES.filter { p ->
            p.reference.lowercase().contains(q) || p.text.lowercase().contains(q) || p.themes.any { it.contains(q) }
        }.take(limit)
        ok(JSONObject().put("passages", array(hits.map { passageJson(account.subjectId, it) })))
    }
    route("PUT", "/scripture/subjects/([^/]+)/saved/([^/]+)") { req ->
        val sid = req.groups[0]
        ownSubject(req, sid)
        val p = passage(req.groups[1])
        saved.getOrPut(sid) { LinkedHashMap() }.putIfAbsent(p.id, Instant.now())
        ok(JSONObject().put("passage", passageJson(sid, p)))
    }
    route("DELETE", "/scripture/subjects/([^/]+)/saved/([^/]+)") { req ->
        val sid = req.groups[0]
        ownSubject(req, sid)
        ok(JSONObject().put("removed", saved[sid]?.remove(req.groups[1]) != null))
    }

    route("GET", "/checkins/subjects/([^/]+)/settings") { req ->
        accountFor(req, req.groups[0])
        ok(JSONObject().put("settings", settingsJson(req.groups[0])))
    }
    route("PUT", "/checkins/subjects/([^/]+)/settings") { req ->
        val sid = req.groups[0]
        ownSubject(req, sid)
        val deadline = req.json.optString("deadlineTime").trim()
        val timezone = req.json.optString("timezone").trim()
        if (!Regex("([01]\\d|2[0-3]):[0-5]\\d").matches(deadline)) {
            throw ApiError(400, "Enter the deadline as HH:MM, for example 21:00.", "invalid_deadline")
        }
        if (runCatching { ZoneId.of(timezone) }.isFailure) throw ApiError(400, "Unknown timezone: $timezone.", "invalid_timezone")
        // Days already missed stay missed; the new deadline applies from the next sweep on.
        sweepMissed(sid)
        settingsOf(sid).apply { deadlineTime = deadline; this.timezone = timezone }
        ok(JSONObject().put("settings", settingsJson(sid)))
    }
    route("GET", "/checkins/subjects/([^/]+)/entries") { req ->
        val sid = req.groups[0]
        accountFor(req, sid)
        sweepMissed(sid)
        val limit = req.query["limit"]?.toIntOrNull()?.coerceIn(1, 60) ?: 14
        ok(JSONObject().put("entries", array(entriesOf(sid).descendingMap().values.take(limit).map { it.json() })))
    }
    route("GET", "/checkins/subjects/([^/]+)/entries/(\\d{4}-\\d{2}-\\d{2})") { req ->
        val sid = req.groups[0]
        accountFor(req, sid)
        sweepMissed(sid)
        val entry = entriesOf(sid)[LocalDate.parse(req.groups[1])]
            ?: throw ApiError(404, "No check-in for ${req.groups[1]}.", "not_found")
        ok(JSONObject().put("entry", entry.json()))
    }
    route("PUT", "/checkins/subjects/([^/]+)/entries/(\\d{4}-\\d{2}-\\d{2})") { req ->
        val sid = req.groups[0]
        ownSubject(req, sid)
        val date = LocalDate.parse(req.groups[1])
        val s = settingsOf(sid)
        val now = Instant.now()
        if (date.isAfter(s.today(now))) throw ApiError(400, "That day has not started yet.", "future_date")
        val answers = req.json.optJSONObject("answers") ?: JSONObject()
        if (ANSWER_KEYS.any { answers.opt(it) !is Boolean }) throw ApiError(400, "Answer every question.", "incomplete_answers")
        sweepMissed(sid)
        val entry = entriesOf(sid).getOrPut(date) { StubCheckinEntry(newId("chk"), sid, date, s.deadline(date)) }
        if (entry.submittedAt == null) entry.submittedAt = now else entry.editedAt = now
        entry.answers = JSONObject().apply { ANSWER_KEYS.forEach { put(it, answers.getBoolean(it)) } }
        entry.notes = req.json.optString("notes").takeUnless { it.isBlank() || it == "null" }?.trim()
        ok(JSONObject().put("entry", entry.json()))
    }

    route("GET", "/entitlements/subjects/([^/]+)/status") { req ->
        val sid = req.groups[0]
        accountFor(req, sid)
        val now = Instant.now()
        // Unpaid (no billing set up) unless a test's own call to entitle(sid) marked the subject paid.
        val paid = sid in entitledSubjects
        ok(JSONObject()
            .put("subjectId", sid)
            .put("entitled", paid)
            .put("status", if (paid) "active" else JSONObject.NULL)
            .put("trialStartedAt", JSONObject.NULL)
            .put("trialEndsAt", JSONObject.NULL)
            .put("currentPeriodStartedAt", if (paid) now.truncatedTo(ChronoUnit.DAYS).toString() else JSONObject.NULL)
            .put("currentPeriodEndsAt", if (paid) now.truncatedTo(ChronoUnit.DAYS).plus(30, ChronoUnit.DAYS).toString() else JSONObject.NULL)
            .put("checkedAt", now.toString()))
    }
}
