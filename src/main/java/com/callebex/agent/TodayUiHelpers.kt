/*
 * Stateless helpers for card visibility, clock-time parsing and formatting, check-in timezone and
 * deadline rules, device labels, and the text of partner alerts and heartbeats. Malformed input
 * mostly yields a fallback value or an empty or neutral string rather than an exception, through
 * runCatching and null checks. parseHhMm feeds formatHhMmFor12h and questionnairePastDeadline, so
 * its 21:00 default reaches both. The heartbeat summaries render times through
 * formatAlertTimestamp, which names the zone through usTimezoneAbbreviation and the private
 * abbreviation map, the only shared data here.
 */
package com.callebex.agent

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

const val PROXY_PACKAGE_LABEL = "Proxy app detected"

/**
 * Details stay hidden only when there are no dashboard issues and guided setup is complete.
 */
fun shouldShowTodaySupportDetails(
    hasDashboardIssues: Boolean,
    guidedSetupComplete: Boolean
): Boolean = hasDashboardIssues || !guidedSetupComplete

fun shouldShowGuidedSetupCard(guidedSetupComplete: Boolean): Boolean = !guidedSetupComplete

/**
 * Returns every id given, those whose offset at now equals the device's offset first, each group
 * in alphabetical order because partition keeps the sorted order. Ids that ZoneId.of rejects land
 * in the second group rather than being dropped. Offsets are compared at now, so a zone's group
 * can change with daylight saving.
 */
fun orderedTimezoneChoices(
    now: Instant,
    deviceZone: ZoneId,
    availableZoneIds: Set<String> = ZoneId.getAvailableZoneIds()
): List<String> {
    val deviceOffset = deviceZone.rules.getOffset(now)
    val (sameOffset, othersSorted) = availableZoneIds
        .sorted()
        .partition { id -> runCatching { ZoneId.of(id).rules.getOffset(now) }.getOrNull() == deviceOffset }
    return sameOffset + othersSorted
}

/**
 * Accepts exactly one colon with numeric hour 0..23 and minute 0..59, after trimming the whole
 * string. For example "7:5" gives 07:05, while "24:00", "9" or "ab:10" give the fallback, 21:00 by
 * default.
 */
fun parseHhMm(value: String, fallback: LocalTime = LocalTime.of(21, 0)): LocalTime {
    val parts = value.trim().split(":")
    if (parts.size != 2) return fallback
    val h = parts[0].toIntOrNull() ?: return fallback
    val m = parts[1].toIntOrNull() ?: return fallback
    if (h !in 0..23 || m !in 0..59) return fallback
    return LocalTime.of(h, m)
}

/**
 * Zero-pads both parts with no range check, so (9, 5) gives "09:05".
 */
fun formatHhMm(hour: Int, minute: Int): String = "%02d:%02d".format(hour, minute)

/**
 * Unparseable input shows as the parser's 21:00 default, "9:00 PM". Hours 0 and 12 both map to 12,
 * so 00:30 gives "12:30 AM" and 12:15 gives "12:15 PM".
 */
fun formatHhMmFor12h(hhmm: String): String {
    val time = parseHhMm(hhmm)
    val hour12 = if (time.hour % 12 == 0) 12 else time.hour % 12
    val amPm = if (time.hour < 12) "AM" else "PM"
    return "%d:%02d %s".format(hour12, time.minute, amPm)
}

fun selfPartnerRecordLinked(
    subjectId: String?,
    partnerSubjectsHasSelf: Boolean,
    hasSelfPartnerMarker: Boolean
): Boolean {
    // A blank or null subject id means not linked, whatever the two flags say.
    if (subjectId.isNullOrBlank()) return false
    return partnerSubjectsHasSelf || hasSelfPartnerMarker
}

fun shouldNagSelfLink(
    subjectId: String?,
    partnerSubjectsHasSelf: Boolean,
    hasSelfPartnerMarker: Boolean
): Boolean {
    // Repeated so a missing subject yields no nag; otherwise negating the false above would nag.
    if (subjectId.isNullOrBlank()) return false
    return !selfPartnerRecordLinked(subjectId, partnerSubjectsHasSelf, hasSelfPartnerMarker)
}

/**
 * Until the session has established a timezone the device zone is used; afterwards the backend
 * zone wins unless it is blank, in which case the device zone is used.
 */
fun resolveCheckinTimezoneDefault(
    established: Boolean,
    backendTz: String,
    deviceTz: String
): String {
    if (!established) return deviceTz
    // A whitespace-only backend value counts as blank, and a non-blank one is returned trimmed.
    return backendTz.trim().ifEmpty { deviceTz }
}

/**
 * True when no timezone is established yet, a subject is known, settings loaded and no update is
 * already in flight.
 */
fun shouldEstablishDeviceTimezone(
    established: Boolean,
    subjectId: String?,
    settingsLoadedOk: Boolean,
    inFlight: Boolean
): Boolean =
    !established &&
        !subjectId.isNullOrBlank() &&
        settingsLoadedOk &&
        !inFlight

/**
 * An explicit deadline instant wins; only when it is missing or unparseable is the deadline built
 * from the check-in date (ISO yyyy-MM-dd) and the clock time in the given zone. A blank time, bad
 * zone or bad date means not past. Being exactly at the deadline is not past, since isAfter is
 * strict.
 */
fun questionnairePastDeadline(
    now: Instant,
    deadlineAtIso: String?,
    checkinDate: String,
    deadlineTime: String,
    timezone: String
): Boolean {
    val atInstant = deadlineAtIso?.trim()?.takeIf { it.isNotEmpty() }
        ?.let { runCatching { Instant.parse(it) }.getOrNull() }
    if (atInstant != null) return now.isAfter(atInstant)
    if (deadlineTime.isBlank()) return false
    val zone = runCatching { ZoneId.of(timezone) }.getOrNull() ?: return false
    val date = runCatching { LocalDate.parse(checkinDate.trim()) }.getOrNull() ?: return false
    // A non-blank but unparseable deadline time still counts as 21:00 here, through parseHhMm's
    // default.
    val deadlineInstant = LocalDateTime.of(date, parseHhMm(deadlineTime)).atZone(zone).toInstant()
    return now.isAfter(deadlineInstant)
}

fun isUnsubmittedMissedCheckin(submittedAt: String?, missedAt: String?): Boolean =
    submittedAt == null && missedAt != null

/**
 * Dates are compared as strings, which matches chronological order only for ISO yyyy-MM-dd values;
 * entries after todayDate are excluded and null is returned when none remain.
 */
fun oldestUnsubmittedMissedCheckin(
    entries: List<CheckinEntry>,
    todayDate: String
): CheckinEntry? =
    entries
        .filter { isUnsubmittedMissedCheckin(it.submittedAt, it.missedAt) && it.date <= todayDate }
        .minByOrNull { it.date }

/**
 * Any drag offset up to 0.5 keeps the indicator hidden unless a refresh is running.
 */
fun pullIndicatorVisible(refreshing: Boolean, verticalOffset: Float): Boolean =
    refreshing || verticalOffset > 0.5f

/**
 * The default is evaluated on each call, giving 10:00 on the current UTC date; blank or
 * unparseable input returns it, otherwise the instant's wall-clock time in UTC.
 */
fun parseIsoUtc(value: String, fallback: LocalDateTime = LocalDateTime.of(LocalDate.now(ZoneOffset.UTC), LocalTime.of(10, 0))): LocalDateTime {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return fallback
    return runCatching {
        Instant.parse(trimmed).atZone(ZoneOffset.UTC).toLocalDateTime()
    }.getOrElse { fallback }
}

/**
 * Always writes seconds and milliseconds as zero with a literal Z, so hour 9 and minute 5 give
 * "<date>T09:05:00.000Z"; LocalTime.of throws for out-of-range values.
 */
fun formatIsoUtc(date: LocalDate, hour: Int, minute: Int): String {
    val instant = LocalDateTime.of(date, LocalTime.of(hour, minute)).atZone(ZoneOffset.UTC).toInstant()
    return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .withZone(ZoneOffset.UTC)
        .format(instant)
}

/**
 * Uses the first whitespace-separated word of the display name; a null or blank name splits to a
 * single empty word, so the email-derived username is returned instead.
 */
fun deviceNameFirstName(displayName: String?, email: String?): String {
    val username = usernameFromEmail(email)
    val words = displayName?.trim().orEmpty().split(Regex("\\s+"))
    return words.firstOrNull { it.isNotBlank() } ?: username
}

fun formatDeviceLabel(displayName: String?, email: String?, suffix: String): String {
    val firstName = deviceNameFirstName(displayName, email)
    val username = usernameFromEmail(email)
    // A blank suffix becomes "device", so display name "Pat Q" with suffix " phone " gives "Pat's
    // phone (<username>)".
    val cleanSuffix = suffix.trim().ifBlank { "device" }
    return "$firstName's $cleanSuffix ($username)"
}

fun deviceNameNeedsInlineFirstName(backendDisplayName: String?, email: String?): Boolean {
    val username = usernameFromEmail(email)
    val backendFirstName = deviceNameFirstName(backendDisplayName, email)
    // A backend name whose first word equals the email username, ignoring case, counts as no real
    // name, so the function asks for an inline first name.
    val hasRealBackendName = !backendDisplayName.isNullOrBlank() &&
        !backendFirstName.equals(username, ignoreCase = true)
    return !hasRealBackendName
}

/**
 * Unparseable or blank input returns the trimmed raw string (empty for null), and a bad or blank
 * zone falls back to the system default. Output takes the form "h:mm AM TZ on Ddd. M/D/YYYY" with
 * no zero padding on the hour, month or day.
 */
fun formatAlertTimestamp(iso: String?, timezone: String?): String {
    val instant = iso?.trim()?.takeIf { it.isNotEmpty() }
        ?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return iso?.trim().orEmpty()
    val zone = timezone?.trim()?.takeIf { it.isNotEmpty() }
        ?.let { runCatching { ZoneId.of(it) }.getOrNull() }
        ?: ZoneId.systemDefault()
    val zoned = instant.atZone(zone)
    val hour12 = if (zoned.hour % 12 == 0) 12 else zoned.hour % 12
    val amPm = if (zoned.hour < 12) "AM" else "PM"
    val tz = usTimezoneAbbreviation(zone, instant)
    val weekday = zoned.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US)
    return "%d:%02d %s %s on %s. %d/%d/%d".format(
        hour12,
        zoned.minute,
        amPm,
        tz,
        weekday,
        zoned.monthValue,
        zoned.dayOfMonth,
        zoned.year
    )
}

/**
 * Holds standard and daylight abbreviations per exact IANA id; Phoenix and Honolulu repeat the
 * same value because they keep no daylight time. Alias ids are not matched and fall through to the
 * later rules.
 */
private val US_ZONE_ABBREVS: Map<String, Pair<String, String>> = mapOf(
    "America/New_York" to ("EST" to "EDT"),
    "America/Detroit" to ("EST" to "EDT"),
    "America/Indiana/Indianapolis" to ("EST" to "EDT"),
    "America/Chicago" to ("CST" to "CDT"),
    "America/Denver" to ("MST" to "MDT"),
    "America/Boise" to ("MST" to "MDT"),
    "America/Phoenix" to ("MST" to "MST"),
    "America/Los_Angeles" to ("PST" to "PDT"),
    "America/Anchorage" to ("AKST" to "AKDT"),
    "America/Adak" to ("HST" to "HDT"),
    "Pacific/Honolulu" to ("HST" to "HST")
)

/**
 * Checks in order: the table, the UTC ids, the short English display name, then the raw offset. A
 * display name starting with a sign is replaced by "GMT" plus the offset id, with "Z" turned into
 * "+00".
 */
fun usTimezoneAbbreviation(zone: ZoneId, instant: Instant): String {
    val mapped = US_ZONE_ABBREVS[zone.id]
    if (mapped != null) {
        val daylight = runCatching { zone.rules.isDaylightSavings(instant) }.getOrDefault(false)
        return if (daylight) mapped.second else mapped.first
    }
    if (zone == ZoneOffset.UTC || zone.id == "UTC" || zone.id == "Z" || zone.id == "Etc/UTC") {
        return "UTC"
    }
    val short = runCatching { zone.getDisplayName(TextStyle.SHORT, Locale.US) }.getOrDefault("")
    if (short.isBlank() || short == "Z") {
        return "UTC"
    }
    if (!short.startsWith("+") && !short.startsWith("-")) {
        return short
    }
    val offset = zone.rules.getOffset(instant).id.replace("Z", "+00")
    return "GMT$offset"
}

/**
 * Returns "" when the raise time is missing or unparseable, and measures an unresolved alert up to
 * now. A negative span is clamped to zero and reads "<1m". At a day or more the minutes are
 * dropped, so 1d 3h 20m reads "1d 3h", while 2h 5m reads "2h 5m".
 */
fun formatAlertDuration(raisedIso: String?, resolvedIso: String?, now: Instant): String {
    val raised = raisedIso?.trim()?.takeIf { it.isNotEmpty() }
        ?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return ""
    val end = resolvedIso?.trim()?.takeIf { it.isNotEmpty() }
        ?.let { runCatching { Instant.parse(it) }.getOrNull() }
        ?: now
    val dur = Duration.between(raised, end).let { if (it.isNegative) Duration.ZERO else it }
    // Sub-minute durations read as "<1m" rather than "0m".
    if (dur.toMinutes() < 1) return "<1m"
    val days = dur.toDays()
    val hours = dur.toHours() % 24
    val minutes = dur.toMinutes() % 60
    return when {
        days > 0 -> "${days}d ${hours}h"
        hours > 0 -> "${hours}h ${minutes}m"
        else -> "${minutes}m"
    }
}

/**
 * Both window bounds are inclusive; canceled windows and windows with unparseable bounds never
 * match, and an unparseable raise time returns false.
 */
fun alertWithinPlannedOffline(raisedIso: String?, windows: List<PlannedOfflineWindow>): Boolean {
    val raised = raisedIso?.trim()?.takeIf { it.isNotEmpty() }
        ?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return false
    return windows.any { window ->
        if (window.canceledAt != null) return@any false
        val start = runCatching { Instant.parse(window.startAt.trim()) }.getOrNull() ?: return@any false
        val end = runCatching { Instant.parse(window.endAt.trim()) }.getOrNull() ?: return@any false
        !raised.isBefore(start) && !raised.isAfter(end)
    }
}

/**
 * "app_removed" and "recovered" ignore the resolved flag, and unknown kinds get a generic title.
 */
fun partnerAlertTitle(kind: String, resolved: Boolean): String = when (kind) {
    "offline" -> if (resolved) "Back online" else "Device offline"
    "tamper" -> if (resolved) "Tampering resolved" else "Tampering detected"
    "app_removed" -> "Device retired"
    "vpn_revoked" -> if (resolved) "Protection restored" else "Protection turned off"
    "recovered" -> "Back online"
    "dns_changed" -> if (resolved) "DNS filter restored" else "DNS filter changed"
    "foreign_vpn_active" -> if (resolved) "Unrecognized VPN cleared" else "Unrecognized VPN active"
    else -> "Protection alert"
}

/**
 * A blank label returns "" before any kind check, so it applies to every kind; "offline" reads the
 * same resolved or not.
 */
fun partnerAlertDurationPhrase(kind: String, durationLabel: String, resolved: Boolean): String = when {
    durationLabel.isBlank() -> ""
    kind == "recovered" -> "Recovery event recorded"
    kind == "offline" -> "Offline for $durationLabel"
    resolved -> "Resolved after $durationLabel"
    else -> "Ongoing for $durationLabel"
}

fun heartbeatSuccessSummary(
    successIso: String?,
    attemptIso: String?,
    status: String?,
    timezone: String?
): String {
    val okAt = successIso?.takeIf { it.isNotBlank() }
    val attemptAt = attemptIso?.takeIf { it.isNotBlank() }
    val displayStatus = status?.takeIf { it.isNotBlank() } ?: "unknown"
    return when {
        okAt != null -> {
            val okText = formatAlertTimestamp(okAt, timezone)
            // Times are compared as raw strings, so the same moment written differently still adds
            // a "Last attempt" sentence.
            val attemptText = if (attemptAt != null && attemptAt != okAt) {
                " Last attempt ${formatAlertTimestamp(attemptAt, timezone)}."
            } else {
                ""
            }
            "Last accepted heartbeat $okText ($displayStatus).$attemptText"
        }
        attemptAt != null -> "Heartbeat attempt ${formatAlertTimestamp(attemptAt, timezone)} ($displayStatus)."
        else -> "Heartbeat not observed yet."
    }
}

fun heartbeatFailureSummary(
    failureIso: String?,
    error: String?,
    consecutiveFailures: Int,
    networkState: String?,
    timezone: String?
): String {
    val failAt = failureIso?.takeIf { it.isNotBlank() }
    return if (failAt != null) {
        val firstFailureText = formatAlertTimestamp(failAt, timezone)
        // A count of zero or less still reads "1 consecutive failure"; a blank error becomes
        // "unknown send error" and a network state is appended as its own sentence.
        val count = consecutiveFailures.coerceAtLeast(1)
        "$count consecutive failure${if (count == 1) "" else "s"} since $firstFailureText: ${error?.takeIf { it.isNotBlank() } ?: "unknown send error"}.${networkState?.takeIf { it.isNotBlank() }?.let { " $it." } ?: ""}"
    } else {
        "No heartbeat send failure recorded."
    }
}

fun heartbeatSendSummary(failureIso: String?, consecutiveFailures: Int, timezone: String?): String {
    // Unlike heartbeatFailureSummary, a count of zero or less reports no failures even when a
    // failure time exists.
    if (consecutiveFailures <= 0 || failureIso.isNullOrBlank()) {
        return "No recent send failures."
    }
    val failureText = formatAlertTimestamp(failureIso, timezone)
    val count = consecutiveFailures.coerceAtLeast(1)
    return "$count recent send failure${if (count == 1) "" else "s"} since $failureText. Open Advanced info for details."
}

/**
 * Unknown flags are humanized: "screen_time_off" becomes "Screen time off", and a flag made only
 * of underscores or spaces becomes "Protection signal".
 */
fun tamperFlagLabel(flag: String): String = when (flag) {
    "vpn_revoked" -> "DNS filter VPN was turned off or briefly preempted"
    "foreign_vpn_active" -> "Third-party VPN signal reported"
    "proxy_app_installed" -> "Workaround app detected"
    "filter_bypass_suspected" -> "DNS canary suspected filter bypass"
    "device_admin_revoked" -> "Device-admin protection was revoked"
    else -> flag.replace("_", " ").trim().ifBlank { "Protection signal" }
        .replaceFirstChar { ch -> ch.uppercase() }
}
