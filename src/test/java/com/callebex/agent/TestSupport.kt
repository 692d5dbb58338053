package com.callebex.agent

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.callebex.stubs.StubAndroidKeyStore
import com.callebex.stubs.StubApiServer
import com.callebex.stubs.blockedDomains
import com.callebex.stubs.StubDohResolver

/**
 * Starts the stub API server and points the app's Store at it, and installs the software key store
 * that stands in for the phone's, as the host does.
 */
fun startBackend(): StubApiServer = StubApiServer().start().also {
    StubAndroidKeyStore.install()
    Store(ApplicationProvider.getApplicationContext()).baseUrl = it.baseUrl
}

/** Starts the stub DNS filter resolver and points every default DohClient at it, as the host does. */
fun startFilter(server: StubApiServer? = null): StubDohResolver =
    StubDohResolver { server?.blockedDomains().orEmpty() }.start().also { System.setProperty(DohClient.URL_PROPERTY, it.url) }

/**
 * Signs [email] in through the stub's API and stores the session the way MainActivity does, so a
 * test can begin on the authenticated shell (with the disclosure accepted when [accept]).
 */
fun signInDirectly(server: StubApiServer, email: String, password: String, accept: Boolean = true): Store {
    val store = Store(ApplicationProvider.getApplicationContext())
    val session = (AuthApi().login(server.baseUrl, email, password) as AuthResult.Ok).value
    store.accountEmail = email
    store.accountBearerToken = session.token
    store.accountSessionExpiresAt = session.expiresAt
    if (accept) {
        store.monitoringDisclosureVersion = PlayReadiness.MONITORING_DISCLOSURE_VERSION
        store.monitoringDisclosureAcceptedAtIso = "2026-01-01T00:00:00Z"
    }
    return store
}

/** Waits (up to 10 s) for [text] to appear, e.g. after a network round trip on a background thread. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the clickable node showing [text] (a card title may show the same words). */
fun ComposeTestRule.click(text: String) =
    onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

/** The partner's side on the web portal: opens the invite link signed in as [bearer] and accepts it; the server's message. */
fun acceptInviteOnWeb(server: StubApiServer, bearer: String, inviteUrl: String): String {
    val token = inviteUrl.trimEnd('/').substringAfterLast('/')
    val connection = java.net.URL("${server.baseUrl}/partners/invites/$token/accept").openConnection() as java.net.HttpURLConnection
    connection.requestMethod = "POST"
    connection.setRequestProperty("Authorization", "Bearer $bearer")
    val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
    return org.json.JSONObject(stream.use { it.readBytes().toString(Charsets.UTF_8) }).optString("message")
}
