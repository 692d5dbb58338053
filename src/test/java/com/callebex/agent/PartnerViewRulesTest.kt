/*
 * Checks the pure functions behind a partner's view of a subject, and the navigation guard of the
 * partner web page. The fixtures share one clock: alerts are raised by default at 15:00 UTC, a
 * planned offline window runs from 14:00 to 16:00 UTC, and every reading is taken at 17:05 UTC, so
 * each duration below is measured from these times. The last test runs under Robolectric, which
 * supplies a real WebView and the application's queue of started activities.
 */
package com.callebex.agent

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.callebex.agent.ui.AvStatusKind
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the Partner View rests on, and the partner web page's navigation guard. */
@RunWith(RobolectricTestRunner::class)
class PartnerViewRulesTest {
    private val t0 = "2026-01-06T15:00:00Z"
    private val now = Instant.parse("2026-01-06T17:05:00Z")
    /**
     * The window runs from 14:00 to 16:00 UTC on t0's day. An alert raised at t0 falls inside it,
     * and one raised the day before does not.
     */
    private val window = PlannedOfflineWindow("w1", "s1", "2026-01-06T14:00:00Z", "2026-01-06T16:00:00Z", "UTC", "Flight", null)

    /**
     * Builds an alert whose id comes from its kind, on device d1 labelled Pixel, always listing
     * one proxy package. Only the times and flags change between cases.
     */
    private fun alert(kind: String, raisedAt: String = t0, resolvedAt: String? = null, offlineStartedAt: String? = null, flags: List<String> = emptyList()) =
        SubjectAlert("a-$kind", "d1", "Pixel", kind, "high", null, true, raisedAt, resolvedAt, offlineStartedAt, flags, listOf("org.proxy"), "UTC")

    private fun checkin(date: String, submittedAt: String?, missedAt: String?, edited: Boolean = false, followUp: Boolean = false) =
        CheckinEntry("c-$date", "s1", date, "", mapOf("gotInWord" to true), null, submittedAt, edited, null, missedAt, emptyList(), followUp)

    @Test fun alertDetailsGiveTheirDurationPhraseTimesPlannedOfflineAndSignals() {
        // Open tamper alert: raised at 15:00 and read at 17:05, so it is ongoing for 2h 5m. Its
        // raise time lies inside the window, so the planned-offline line appears, and the flag's
        // sentence comes before the package line.
        val open = partnerAlertDetail(alert("tamper", flags = listOf("device_admin_revoked")), listOf(window), now).lines()
        assertEquals(
            listOf("Pixel", "Ongoing for 2h 5m", "Raised 3:00 PM UTC on Tue. 1/6/2026", "During a planned offline window",
                "Device-admin protection was revoked", "$PROXY_PACKAGE_LABEL: org.proxy"),
            open,
        )
        // Raised at 13:00 one day and resolved at 16:20 the next, a span of 1 day 3 h 20 min that
        // is shown as 1d 3h. It lies outside the window, so it gets no planned-offline line, and
        // it has no flags.
        val resolved = partnerAlertDetail(alert("vpn_revoked", raisedAt = "2026-01-05T13:00:00Z", resolvedAt = "2026-01-06T16:20:00Z"), listOf(window), now)
        assertEquals(
            listOf("Pixel", "Resolved after 1d 3h", "Raised 1:00 PM UTC on Mon. 1/5/2026", "Resolved 4:20 PM UTC on Tue. 1/6/2026", "$PROXY_PACKAGE_LABEL: org.proxy"),
            resolved.lines(),
        )
        // An offline alert counts from when the phone went quiet.
        assertTrue(partnerAlertDetail(alert("offline", offlineStartedAt = "2026-01-06T16:50:00Z"), emptyList(), now).contains("Offline for 15m"))
    }

    @Test fun followUpsPutUnplannedAlertsFirstThenMissingPhonesAndCheckinsThenRequests() {
        // parseDevice keeps a JSON null as null rather than false, while an explicit false stays
        // false, as the next line checks.
        val device = ProtectionApi.parseDevice(JSONObject("""{"deviceId":"d1","label":"Pixel","status":"offline","dnsMatchesFilter":null,"lastTunnelUp":false}"""))
        assertEquals(listOf(null, false), listOf(device.dnsMatchesFilter, device.lastTunnelUp))
        val data = PartnerViewData(
            subjectId = "s1",
            alerts = SubjectAlerts("s1", "Vic", t0, listOf(alert("offline"), alert("tamper", raisedAt = "2026-01-06T17:00:00Z"), alert("dns_changed", resolvedAt = t0))),
            protection = SubjectProtection("s1", "Vic", t0, listOf(device)),
            whitelist = listOf(WhitelistEntry("r1", "example.org", "example.org", "", "pending", t0, null, null, null, emptyList())),
            offline = listOf(window),
            checkins = listOf(checkin("2026-01-05", null, t0), checkin("2026-01-04", t0, t0, edited = true, followUp = true)),
        )
        // Expected order: the tamper alert raised at 17:00 lies outside the window, so it leads.
        // The offline device Pixel comes next, then the missed and follow-up check-ins. The
        // offline alert raised at 15:00 lies inside the window and comes later as Info. The
        // resolved dns_changed alert gives no row, and the pending site request is last.
        val followUps = partnerFollowUps(data, now)
        assertEquals(
            listOf("Tampering detected", "Pixel", "Missed check-in", "Follow-up asked", "Device offline", "Site request waiting"),
            followUps.map { it.label },
        )
        assertEquals(listOf(AvStatusKind.Danger, AvStatusKind.Info), listOf(followUps.first().kind, followUps[4].kind))
        // With a Danger follow-up the overview reads Needs attention. With no data and no
        // follow-ups it reads No protected phone yet.
        assertEquals("Needs attention" to AvStatusKind.Danger, partnerOverviewStatus(data, followUps))
        assertEquals("No protected phone yet" to AvStatusKind.Info, partnerOverviewStatus(PartnerViewData("s1"), emptyList()))
        // An entry with both submittedAt and missedAt set counts as submitted late. An entry with
        // only missedAt set is just Missed.
        assertEquals(listOf("Submitted after the deadline", "Edited", "Follow-up asked"), checkinMarkers(data.checkins[1]))
        assertEquals(listOf("Missed"), checkinMarkers(data.checkins[0]))
    }

    @Test fun partnerWebPageStaysInItsOriginAndOpensOtherHostsOutside() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The client is built with the portal origin, and its two callbacks do nothing in this
        // test.
        val client = PartnerWebViewClient("https://portal.example/", onMainFrameError = {}, onMainFramePageStarted = {})
        val view = WebView(app)
        // A main-frame GET with a user gesture and no redirect, so only the URL differs between
        // the two calls.
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A host that differs only in letter case still counts as the portal's origin. The client
        // returns false, so the WebView loads the page itself and no outside activity starts.
        assertFalse(client.shouldOverrideUrlLoading(view, request(PartnerWebUrls.vower("https://Portal.example", "s1"))))
        assertNull(shadowOf(app).nextStartedActivity)
        // Any other host returns true and goes to an ACTION_VIEW intent instead of loading in the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://elsewhere.example/help")))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://elsewhere.example/help"), opened.action to opened.data)
    }
}
