/*
 * Builds the Settings destination's screens as composable extensions on MainActivity and routes
 * between them. SettingsDestinationScreen maps each VowerSettingsDestination to a screen; the
 * general screen lists searchable sections and sets MainActivity.settingsDestination on tap, and
 * the diagnostics and info screens link to each other the same way. Each screen keeps its inputs,
 * fetched data, a busy flag and a message in remembered Compose state, starts its first load in a
 * LaunchedEffect and runs network calls through the background helper, whose second lambda applies
 * the result. Store and system values that Compose does not observe are re-read by bumping a
 * counter held in state. Small helpers turn ISO times, partner counts and booleans into labels and
 * status kinds.
 */
package com.callebex.agent

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.callebex.agent.ui.AvButton
import com.callebex.agent.ui.AvButtonStyle
import com.callebex.agent.ui.AvCard
import com.callebex.agent.ui.AvSectionTitle
import com.callebex.agent.ui.AvSegmentedToggle
import com.callebex.agent.ui.AvStatusKind
import com.callebex.agent.ui.AvStatusRow
import com.callebex.agent.ui.AvTextField
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

/** The Settings destination's general screen: every top-level section, filtered by the search field. */
@Composable
internal fun MainActivity.SettingsGeneralScreen() {
    var query by remember { mutableStateOf("") }
    // Filtered on every recomposition, so each keystroke narrows the list; what counts as a match
    // is decided by matchesSettingsQuery.
    val sections = VowerInformationArchitecture.topLevelSettingsSections.filter { it.matchesSettingsQuery(query) }
    AvCard(title = VowerSettingsDestination.General.label) {
        Text(VowerSettingsDestination.General.detail)
        AvTextField(value = query, onValueChange = { query = it }, label = "Search settings", singleLine = true)
        // The query is trimmed only for this message; the filter above receives it untrimmed.
        if (sections.isEmpty()) Text("No settings match \"${query.trim()}\".")
        // Tapping a section without a settingsDestination does nothing; otherwise MainActivity
        // switches to that screen.
        sections.forEach { section ->
            AvStatusRow(
                label = section.title,
                detail = section.detail,
                kind = AvStatusKind.Info,
                onClick = { section.settingsDestination?.let { settingsDestination = it } },
            )
        }
    }
}

/** One Settings subflow screen. */
@Composable
internal fun MainActivity.SettingsDestinationScreen(destination: VowerSettingsDestination) {
    // SearchPolicy opens the blocked-domains screen, which also carries the search-engine policy
    // card, and AdvancedProtection opens the diagnostics screen.
    when (destination) {
        VowerSettingsDestination.General -> SettingsGeneralScreen()
        VowerSettingsDestination.Account -> AccountSettingsScreen()
        VowerSettingsDestination.Subscription -> SubscriptionSettingsScreen()
        VowerSettingsDestination.Notifications -> NotificationSettingsScreen()
        VowerSettingsDestination.Partners -> PartnersSettingsScreen()
        VowerSettingsDestination.GroupAccountability -> GroupAccountabilitySettingsScreen()
        VowerSettingsDestination.Devices -> DevicesSettingsScreen()
        VowerSettingsDestination.RouterGuide -> RouterGuideSettingsScreen()
        VowerSettingsDestination.PlannedOffline -> PlannedOfflineSettingsScreen()
        VowerSettingsDestination.Whitelist -> WhitelistSettingsScreen()
        VowerSettingsDestination.SearchPolicy -> BlockedDomainsSettingsScreen()
        VowerSettingsDestination.SavedScripture -> SavedScriptureSettingsScreen()
        VowerSettingsDestination.AccountDeletion -> AccountDeletionSettingsScreen()
        VowerSettingsDestination.AdvancedProtection -> AdvancedDiagnosticsSettingsScreen()
        VowerSettingsDestination.AdvancedInfo -> AdvancedInfoSettingsScreen()
    }
}

/**
 * The account's subject wins over the stored one; with neither set the result is an empty string,
 * which the calls below send as is.
 */
private fun MainActivity.settingsSubjectId(): String = (account?.account?.subjectId ?: store.subjectId).orEmpty()

/**
 * Formats an ISO time in the phone's current zone; what a null or unparsable input gives is left
 * to formatAlertTimestamp.
 */
private fun settingsTime(iso: String?): String = formatAlertTimestamp(iso, ZoneId.systemDefault().id)

/**
 * Example: 0 gives the no-partners text, 1 the singular, 3 gives "3 partners notified."; any other
 * count, negatives included, takes the plural branch.
 */
private fun partnersNotified(count: Int): String = when (count) {
    0 -> "No linked partners to notify."
    1 -> "1 partner notified."
    else -> "$count partners notified."
}

/**
 * True maps to Protected and false to Warning; this helper never yields Danger.
 */
private fun statusKind(ok: Boolean): AvStatusKind = if (ok) AvStatusKind.Protected else AvStatusKind.Warning

@Composable
private fun SettingsIntro(destination: VowerSettingsDestination) = Text(destination.detail)

@Composable
private fun MainActivity.AccountSettingsScreen() {
    val profile = account?.account
    // The loaded profile wins; store values cover the time before the account arrives or when
    // there is none.
    val email = profile?.email ?: store.accountEmail
    val name = profile?.subjectDisplayName ?: store.subjectDisplayName
    // Keyed on name, so the field resets whenever the known name changes, for example after a save
    // and refreshAccount, and unsaved edits are dropped then.
    var nameInput by remember(name) { mutableStateOf(name.orEmpty()) }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    AvCard(title = VowerSettingsDestination.Account.label) {
        SettingsIntro(VowerSettingsDestination.Account)
        AvStatusRow("Name", personDisplayLabel(name, profile?.subjectUsername ?: usernameFromEmail(email)), AvStatusKind.Info)
        AvTextField(value = nameInput, onValueChange = { nameInput = it }, label = "Your name", singleLine = true)
        AvButton(text = "Save name", enabled = !busy, onClick = {
            busy = true
            background({ AccountApi().changeDisplayName(apiBaseUrl, sessionToken.orEmpty(), nameInput) }) { result ->
                busy = false
                message = when (result) {
                    is AuthResult.Ok -> {
                        // The server's returned name, not the typed input, is stored and quoted in
                        // the confirmation.
                        store.subjectDisplayName = result.value
                        refreshAccount()
                        "Name saved. Partners now see ${result.value}."
                    }
                    is AuthResult.Err -> calleBexUserFacingApiMessage(result.message)
                }
            }
        })
        AvStatusRow("Email", email ?: "No email on this phone", AvStatusKind.Info)
        // Needs no session token; it sends whatever email the screen shows, or an empty string
        // when there is none.
        AvButton(text = "Send password reset email", style = AvButtonStyle.Secondary, enabled = !busy, onClick = {
            busy = true
            background({ AccountApi().requestPasswordReset(apiBaseUrl, email.orEmpty()) }) { result ->
                busy = false
                message = when (result) {
                    is AuthResult.Ok -> "A password reset link is on its way to $email."
                    is AuthResult.Err -> calleBexUserFacingApiMessage(result.message)
                }
            }
        })
        // Read at composition; the same stored expiry fills both the expired and the signed-in
        // text.
        val expired = sessionExpired()
        AvStatusRow(
            "Session",
            if (expired) "Expired ${settingsTime(store.accountSessionExpiresAt)}. Sign out and sign in again to restore it."
            else "Signed in until ${settingsTime(store.accountSessionExpiresAt)}.",
            statusKind(!expired),
        )
        // One message is shared by the name, reset and session actions, so the latest reply
        // overwrites the previous one.
        message?.let { Text(it) }
        AvButton(text = "Sign out", style = AvButtonStyle.Secondary, onClick = { signOut() })
    }
}

@Composable
private fun MainActivity.SubscriptionSettingsScreen() {
    var status by remember { mutableStateOf<EntitlementStatus?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Besides filling status, an Ok copies entitled into MainActivity.billingVerified; an Err
    // keeps the previous status and shows the message.
    val refresh = {
        busy = true
        background({ EntitlementApi().status(apiBaseUrl, sessionToken.orEmpty(), settingsSubjectId()) }) { result ->
            busy = false
            when (result) {
                is EntitlementResult.Ok -> { status = result.value; billingVerified = result.value.entitled; message = null }
                is EntitlementResult.Err -> message = calleBexUserFacingApiMessage(result.message)
            }
        }
    }
    // Keyed on Unit, so it runs once each time the screen enters composition.
    LaunchedEffect(Unit) { refresh() }
    val current = status
    // True only when a status has loaded and asks for web billing setup; while loading or after an
    // error, the main button just refreshes.
    val handoff = current?.needsWebBillingSetup() == true
    AvCard(title = VowerSettingsDestination.Subscription.label) {
        SettingsIntro(VowerSettingsDestination.Subscription)
        AvStatusRow("Trial status", current?.statusSummary() ?: "Checking trial status.", statusKind(current?.entitled == true))
        current?.webBillingSetupNextStep()?.let { Text(it) }
        message?.let { Text(it) }
        // In handoff mode the button opens the web billing start page in a browser, otherwise it
        // refreshes; billingStatusButtonText picks the label from busy, handoff and the status's
        // action label.
        AvButton(
            text = billingStatusButtonText(busy, handoff, current?.webBillingSetupActionLabel(), "Refresh trial status"),
            enabled = !busy,
            onClick = {
                if (handoff) openSystemScreen(Intent(Intent.ACTION_VIEW, Uri.parse(calleBexBillingStartUrl(store.webBaseUrl))))
                else refresh()
            },
        )
        // Because the primary button no longer refreshes in handoff mode, this second button keeps
        // refresh reachable.
        if (handoff) AvButton(text = "Refresh trial status", style = AvButtonStyle.Secondary, enabled = !busy, onClick = refresh)
    }
}

@Composable
private fun MainActivity.NotificationSettingsScreen() {
    var preferences by remember { mutableStateOf<NotificationPreferences?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Only a counter; incrementing it recomposes the screen so the store reads below run again.
    var pushChecks by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        background({ NotificationApi().preferences(apiBaseUrl, sessionToken.orEmpty()) }) { result ->
            when (result) {
                is NotificationResult.Ok -> preferences = result.value
                is NotificationResult.Err -> message = calleBexUserFacingApiMessage(result.message)
            }
        }
    }
    // Store values are not observable; reading pushChecks re-reads them after a registration try.
    val pushTokenId = pushChecks.let { store.fcmPushTokenId }
    // A pending token wins. Otherwise the current token counts as waiting only while no
    // registration id is stored: fcmToken set and fcmPushTokenId blank gives a waiting token, and
    // once an id is stored this becomes null unless a pending token exists.
    val waitingToken = store.pendingFcmToken ?: store.fcmToken?.takeIf { pushTokenId.isNullOrBlank() }
    AvCard(title = VowerSettingsDestination.Notifications.label) {
        SettingsIntro(VowerSettingsDestination.Notifications)
        AvStatusRow(
            "Android push",
            when {
                // Checked first, so a stored registration id shows as registered even when a token
                // is also waiting.
                !pushTokenId.isNullOrBlank() -> "Registered ${settingsTime(store.fcmRegisteredAtIso)}."
                waitingToken != null -> "Push token waiting: it registers once this phone is enrolled and signed in."
                else -> "No push token from Android yet."
            },
            statusKind(!pushTokenId.isNullOrBlank()),
        )
        if (waitingToken != null) {
            // The boolean from registerPendingToken picks the message; pushChecks++ makes the
            // status row re-read the store and show any new id.
            AvButton(text = "Register push now", style = AvButtonStyle.Secondary, onClick = {
                background({ FcmTokenRegistrar.registerPendingToken(this@NotificationSettingsScreen) }) { registered ->
                    pushChecks++
                    message = if (registered) "Push registered." else "Push registration failed; it retries after enrollment."
                }
            })
        }
        // The toggles change only the local copy through copy(); nothing reaches the server until
        // Save sends current, and the server's reply then replaces the local copy.
        preferences?.let { current ->
            listOf(
                Triple("Android push reminders", current.fcm) { on: Boolean -> current.copy(fcm = on) },
                Triple("Web push reminders", current.webpush) { on: Boolean -> current.copy(webpush = on) },
                Triple("Email reminders", current.email) { on: Boolean -> current.copy(email = on) },
            ).forEach { (label, value, change) ->
                Text(label)
                AvSegmentedToggle(
                    value = value,
                    onChange = { preferences = change(it) },
                    yesLabel = "On",
                    noLabel = "Off",
                    contentPrefix = label,
                )
            }
            AvButton(text = "Save notification preferences", enabled = !busy, onClick = {
                busy = true
                background({ NotificationApi().savePreferences(apiBaseUrl, sessionToken.orEmpty(), current) }) { result ->
                    busy = false
                    message = when (result) {
                        is NotificationResult.Ok -> { preferences = result.value; "Notification preferences saved." }
                        is NotificationResult.Err -> calleBexUserFacingApiMessage(result.message)
                    }
                }
            })
        }
        // Shown whatever the toggles say, since these partner emails are not covered by the
        // preferences above.
        Text("Accountability emails to your partners about protection and missed check-ins are sent whatever you choose here.")
        message?.let { Text(it) }
    }
}

@Composable
private fun MainActivity.DevicesSettingsScreen() {
    val profile = account?.account
    val email = profile?.email ?: store.accountEmail
    // Decides whether the device label needs a typed first name because the profile lacks a usable
    // one; the rule lives in deviceNameNeedsInlineFirstName.
    val needsFirstName = deviceNameNeedsInlineFirstName(profile?.subjectDisplayName, email)
    var firstName by remember { mutableStateOf("") }
    // Starts from the stored suffix, or "phone" when none is stored.
    var suffix by remember { mutableStateOf(store.deviceNameSuffix ?: "phone") }
    var devices by remember { mutableStateOf<List<AccountDevice>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val load = {
        background({ AccountApi().devices(apiBaseUrl, sessionToken.orEmpty()) }) { result ->
            when (result) {
                is AuthResult.Ok -> devices = result.value
                is AuthResult.Err -> message = calleBexUserFacingApiMessage(result.message)
            }
        }
    }
    LaunchedEffect(Unit) { load() }
    val thisDeviceId = store.deviceId
    // A preview recomputed on every keystroke; the typed first name is used only when
    // needsFirstName, else the profile's display name.
    val label = formatDeviceLabel(if (needsFirstName) firstName else profile?.subjectDisplayName, email, suffix)
    AvCard(title = VowerSettingsDestination.Devices.label) {
        SettingsIntro(VowerSettingsDestination.Devices)
        // This phone counts as enrolled whenever the store holds a deviceId.
        AvStatusRow("This phone", if (thisDeviceId != null) "$label, enrolled." else "$label, not enrolled yet.", statusKind(thisDeviceId != null))
        if (needsFirstName) AvTextField(value = firstName, onValueChange = { firstName = it }, label = "Your first name", singleLine = true)
        AvTextField(value = suffix, onValueChange = { suffix = it }, label = "Device name", singleLine = true)
        // The trimmed suffix is stored locally before any network step, so it is kept even if a
        // later step fails.
        AvButton(text = "Save device name", enabled = !busy, onClick = {
            busy = true
            store.deviceNameSuffix = suffix.trim()
            val token = sessionToken.orEmpty()
            val name = firstName.trim().takeIf { needsFirstName && it.isNotEmpty() }
            background({
                // Two steps in one background task: a typed first name is saved first, and an Err
                // there becomes the result and skips the rename. Otherwise the device is renamed
                // when this phone has an id; the result is null when no rename runs, such as on an
                // unenrolled phone.
                val api = AccountApi()
                val named = name?.let { api.changeDisplayName(apiBaseUrl, token, it) }
                named as? AuthResult.Err ?: thisDeviceId?.let { api.renameDevice(apiBaseUrl, token, it, label) }
            }) { result ->
                busy = false
                // The name is stored only when the name step ran and the combined result is not an
                // Err; a null result also counts as success here.
                if (name != null && result !is AuthResult.Err) { store.subjectDisplayName = name; refreshAccount() }
                // An Err wins; otherwise the text depends on whether this phone has an id yet.
                message = when {
                    result is AuthResult.Err -> calleBexUserFacingApiMessage(result.message)
                    thisDeviceId == null -> "Saved. This phone is named $label when it enrolls."
                    else -> "Saved. Partners see this phone as $label."
                }
                // Reloads after either outcome so the device list matches the server.
                load()
            }
        })
        AvSectionTitle("Other devices")
        // This phone is listed in its own row above, so it is removed here by its stored id.
        val others = devices.filter { it.deviceId != thisDeviceId }
        if (others.isEmpty()) Text("No other devices are enrolled on this account.")
        // Retired devices show their retirement time; live ones show enrollment and last
        // heartbeat, or "never" when no heartbeat is recorded.
        others.forEach { device ->
            AvStatusRow(
                device.label,
                device.retiredAt?.let { "Retired ${settingsTime(it)}." }
                    ?: "Enrolled ${settingsTime(device.enrolledAt)}; last heartbeat ${device.lastHeartbeatAt?.let(::settingsTime) ?: "never"}.",
                if (device.retiredAt != null) AvStatusKind.Info else AvStatusKind.Warning,
            )
            // Only devices not yet retired can be retired; the reply carries the partner count for
            // the message.
            if (device.retiredAt == null) {
                AvButton(text = "Retire ${device.label}", style = AvButtonStyle.Secondary, enabled = !busy, onClick = {
                    busy = true
                    background({ AccountApi().retireDevice(apiBaseUrl, sessionToken.orEmpty(), device.deviceId) }) { result ->
                        busy = false
                        message = when (result) {
                            is AuthResult.Ok -> "Retired ${device.label}. ${partnersNotified(result.value.notified)}"
                            is AuthResult.Err -> calleBexUserFacingApiMessage(result.message)
                        }
                        load()
                    }
                })
            }
        }
        message?.let { Text(it) }
    }
}

@Composable
private fun MainActivity.RouterGuideSettingsScreen() {
    var networks by remember { mutableStateOf<List<HomeNetwork>>(emptyList()) }
    // Starts true so the model shows a loading state before the first reply.
    var loading by remember { mutableStateOf(true) }
    var loadFailed by remember { mutableStateOf(false) }
    // Read from the store once; the skip button below toggles it and writes it back.
    var skipped by remember { mutableStateOf(store.routerOnboardingSkipped) }
    var routerLabel by remember { mutableStateOf("Home router") }
    var routerModelName by remember { mutableStateOf("") }
    var custodian by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    val api = remember { RouterApi() }
    val load = {
        loading = true
        background({ api.listHomeNetworks(apiBaseUrl, sessionToken.orEmpty(), settingsSubjectId()) }) { result ->
            loading = false
            when (result) {
                is RouterResult.Ok -> { networks = result.value; loadFailed = false }
                is RouterResult.Err -> { loadFailed = true; message = calleBexUserFacingApiMessage(result.message) }
            }
        }
    }
    LaunchedEffect(Unit) { load() }
    // selectRouterOnboardingModel decides the state, title and detail from the skip flag, load
    // status and networks; this screen only maps the state to a color and picks which controls to
    // show.
    val model = selectRouterOnboardingModel(skipped, loading, loadFailed, networks)
    val active = model.activeHomeNetwork
    AvCard(title = VowerSettingsDestination.RouterGuide.label) {
        SettingsIntro(VowerSettingsDestination.RouterGuide)
        // States not listed below, NotStarted and Skipped among them, show as Info.
        AvStatusRow(model.title, model.detail, when (model.state) {
            RouterOnboardingState.Healthy -> AvStatusKind.Protected
            RouterOnboardingState.NeedsAttention -> AvStatusKind.Danger
            RouterOnboardingState.ExistingRouterSetup, RouterOnboardingState.Verifying -> AvStatusKind.Warning
            else -> AvStatusKind.Info
        })
        // The setup details for the active network are hidden while router setup is skipped, even
        // if a network exists.
        if (active != null && model.state != RouterOnboardingState.Skipped) {
            Text("${active.label}${active.routerModel?.let { " ($it)" }.orEmpty()}: ${active.coverageBoundary.copy}")
            AvSectionTitle("Router DNS instructions")
            // Steps are numbered from 1 in the order the server lists them.
            active.filtering.setupInstructions.forEachIndexed { index, step -> Text("${index + 1}. $step") }
            active.filtering.dohUrl?.let { Text("DNS-over-HTTPS address: $it") }
            if (active.filtering.fallbackDns.isNotEmpty()) Text("Plain DNS: ${active.filtering.fallbackDns.joinToString()}")
            AvStatusRow("Admin-password custody", active.custody.copy, statusKind(!active.custody.needsAttention))
            AvTextField(value = custodian, onValueChange = { custodian = it }, label = "Trusted person (blank: your linked partner)", singleLine = true)
            AvButton(text = "Request custody confirmation", onClick = {
                background({ api.requestCustodyConfirmation(apiBaseUrl, sessionToken.orEmpty(), active.homeNetworkId, custodian) }) { result ->
                    message = when (result) {
                        is RouterResult.Ok -> {
                            // Swaps in the server's updated copy for the matching network only,
                            // leaving the rest as loaded.
                            networks = networks.map { if (it.homeNetworkId == result.value.homeNetworkId) result.value else it }
                            "Custody confirmation requested."
                        }
                        is RouterResult.Err -> calleBexUserFacingApiMessage(result.message)
                    }
                }
            })
        }
        // The form for adding a router appears only in the NotStarted state.
        if (model.state == RouterOnboardingState.NotStarted) {
            AvTextField(value = routerLabel, onValueChange = { routerLabel = it }, label = "Router name", singleLine = true)
            AvTextField(value = routerModelName, onValueChange = { routerModelName = it }, label = "Router model (optional)", singleLine = true)
            AvButton(text = "Start existing-router setup", onClick = {
                background({
                    api.createExistingRouter(apiBaseUrl, sessionToken.orEmpty(), settingsSubjectId(), routerLabel, routerModelName)
                }) { result ->
                    message = when (result) {
                        is RouterResult.Ok -> {
                            // Appended locally without a reload; the message shows the setup code
                            // and when it expires.
                            networks = networks + result.value.homeNetwork
                            "Router added. Setup code ${result.value.setupToken.orEmpty()} works until ${settingsTime(result.value.setupTokenExpiresAt)}."
                        }
                        is RouterResult.Err -> calleBexUserFacingApiMessage(result.message)
                    }
                }
            })
        }
        AvButton(text = "Refresh router status", style = AvButtonStyle.Secondary, onClick = load)
        // Flips the local flag and persists it, so the choice survives leaving the screen.
        AvButton(
            text = if (skipped) "Resume router setup" else "Skip router protection",
            style = AvButtonStyle.Secondary,
            onClick = { skipped = !skipped; store.routerOnboardingSkipped = skipped },
        )
        // trimEnd removes a trailing slash so the path is not joined with a double slash.
        AvButton(text = "Open router help", style = AvButtonStyle.Secondary, onClick = {
            openSystemScreen(Intent(Intent.ACTION_VIEW, Uri.parse("${store.webBaseUrl.trimEnd('/')}/help/router")))
        })
        message?.let { Text(it) }
    }
}

/** A planned offline time entered as YYYY-MM-DD and HH:MM (UTC), or null when either does not parse. */
internal fun plannedOfflineIso(date: String, time: String): String? {
    // Both inputs are trimmed and parsed in ISO form; any parse exception becomes null.
    // LocalTime.parse needs a two-digit hour, so "09:30" parses and "9:30" does not.
    val day = runCatching { LocalDate.parse(date.trim()) }.getOrNull() ?: return null
    val at = runCatching { LocalTime.parse(time.trim()) }.getOrNull() ?: return null
    // Only hour and minute are kept, so "09:30:45" is sent as 09:30.
    return formatIsoUtc(day, at.hour, at.minute)
}

/**
 * Pads hour and minute to two digits: hour 9 and minute 5 become "09:05" after the date.
 */
private fun plannedOfflineLabel(iso: String): String =
    parseIsoUtc(iso).let { "%s %02d:%02d".format(it.toLocalDate(), it.hour, it.minute) }

@Composable
private fun MainActivity.PlannedOfflineSettingsScreen() {
    // Tomorrow is taken in UTC and computed once, matching the UTC times the fields expect.
    val tomorrow = remember { LocalDate.now(ZoneOffset.UTC).plusDays(1).toString() }
    var startDate by remember { mutableStateOf(tomorrow) }
    var startTime by remember { mutableStateOf("09:00") }
    var endDate by remember { mutableStateOf(tomorrow) }
    var endTime by remember { mutableStateOf("17:00") }
    var note by remember { mutableStateOf("") }
    var windows by remember { mutableStateOf<List<PlannedOfflineWindow>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val api = remember { PlannedOfflineApi() }
    val load = {
        background({ api.list(apiBaseUrl, sessionToken.orEmpty(), settingsSubjectId()) }) { result ->
            when (result) {
                is RelationshipResult.Ok -> windows = result.value
                is RelationshipResult.Err -> message = calleBexUserFacingApiMessage(result.message)
            }
        }
    }
    LaunchedEffect(Unit) { load() }
    AvCard(title = VowerSettingsDestination.PlannedOffline.label) {
        SettingsIntro(VowerSettingsDestination.PlannedOffline)
        AvTextField(value = startDate, onValueChange = { startDate = it }, label = "Start date (YYYY-MM-DD)", singleLine = true)
        AvTextField(value = startTime, onValueChange = { startTime = it }, label = "Start time (HH:MM, UTC)", singleLine = true)
        AvTextField(value = endDate, onValueChange = { endDate = it }, label = "End date (YYYY-MM-DD)", singleLine = true)
        AvTextField(value = endTime, onValueChange = { endTime = it }, label = "End time (HH:MM, UTC)", singleLine = true)
        AvTextField(value = note, onValueChange = { note = it }, label = "Note (travel, flight, dead zone)", singleLine = true)
        // Both ends must parse before anything is sent; otherwise only the format hint is shown.
        AvButton(text = "Add offline window", enabled = !busy, onClick = {
            val startAt = plannedOfflineIso(startDate, startTime)
            val endAt = plannedOfflineIso(endDate, endTime)
            if (startAt == null || endAt == null) {
                message = "Enter dates as YYYY-MM-DD and times as HH:MM."
            } else {
                busy = true
                background({
                    // The times go as UTC ISO strings; the phone's zone id is sent alongside them.
                    api.create(apiBaseUrl, sessionToken.orEmpty(), settingsSubjectId(), startAt, endAt, ZoneId.systemDefault().id, note)
                }) { result ->
                    busy = false
                    // On success only the note is cleared; the date and time fields keep their
                    // values for the next window.
                    message = when (result) {
                        is RelationshipResult.Ok -> { note = ""; load(); "Offline window added. Your partners can see it." }
                        is RelationshipResult.Err -> calleBexUserFacingApiMessage(result.message)
                    }
                }
            }
        })
        message?.let { Text(it) }
        AvSectionTitle("Your offline windows")
        if (windows.isEmpty()) Text("No planned offline windows.")
        windows.forEach { window ->
            val span = "${plannedOfflineLabel(window.startAt)} to ${plannedOfflineLabel(window.endAt)} UTC"
            // Canceled windows stay listed in Warning with their cancel time appended; a blank
            // note shows "No note".
            AvStatusRow(
                span,
                window.note.ifBlank { "No note" } + (window.canceledAt?.let { " (canceled ${settingsTime(it)})" } ?: ""),
                if (window.canceledAt == null) AvStatusKind.Info else AvStatusKind.Warning,
            )
            if (window.canceledAt == null) {
                // Cancels by window id; success reloads the list so the row shows its canceled
                // time and loses this button.
                AvButton(text = "Cancel window from ${plannedOfflineLabel(window.startAt)}", style = AvButtonStyle.Secondary, onClick = {
                    background({ api.cancel(apiBaseUrl, sessionToken.orEmpty(), window.id) }) { result ->
                        message = when (result) {
                            is RelationshipResult.Ok -> { load(); "Offline window canceled." }
                            is RelationshipResult.Err -> calleBexUserFacingApiMessage(result.message)
                        }
                    }
                })
            }
        }
    }
}

@Composable
private fun MainActivity.AccountDeletionSettingsScreen() {
    var reason by remember { mutableStateOf("") }
    // A two-step guard: the first tap only reveals the confirm and keep buttons.
    var confirming by remember { mutableStateOf(false) }
    var schedule by remember { mutableStateOf<AccountDeletionSchedule?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    AvCard(title = VowerSettingsDestination.AccountDeletion.label) {
        SettingsIntro(VowerSettingsDestination.AccountDeletion)
        Text("Deletion is delayed by a recovery window: until it ends you can recover your account. Your linked partners are told that deletion is scheduled.")
        // schedule starts null and is set only by a successful scheduling call on this screen, so
        // the form shows whenever the screen is opened afresh.
        val current = schedule
        if (current == null) {
            AvTextField(value = reason, onValueChange = { reason = it }, label = "Reason for leaving (optional)")
            if (!confirming) {
                AvButton(text = "Schedule account deletion", style = AvButtonStyle.Secondary, onClick = { confirming = true })
            } else {
                Text("When the recovery window ends, your account, check-ins and partner links are deleted.")
                AvButton(text = "Yes, schedule deletion", enabled = !busy, onClick = {
                    busy = true
                    background({ AccountApi().scheduleDeletion(apiBaseUrl, sessionToken.orEmpty(), reason) }) { result ->
                        busy = false
                        // The confirmation closes after any reply, so a retry after an error needs
                        // the first tap again.
                        confirming = false
                        when (result) {
                            is AuthResult.Ok -> { schedule = result.value; message = null }
                            is AuthResult.Err -> message = calleBexUserFacingApiMessage(result.message)
                        }
                    }
                })
                AvButton(text = "Keep my account", style = AvButtonStyle.Secondary, onClick = { confirming = false })
            }
        } else {
            AvStatusRow(
                "Deletion scheduled",
                "Scheduled ${settingsTime(current.deletionScheduledAt)}. You can recover your account until " +
                    "${settingsTime(current.recoveryExpiresAt)}. ${partnersNotified(current.notified)}",
                AvStatusKind.Danger,
            )
            // An Ok clears schedule, which brings back the scheduling form.
            AvButton(text = "Recover my account", enabled = !busy, onClick = {
                busy = true
                background({ AccountApi().cancelDeletion(apiBaseUrl, sessionToken.orEmpty()) }) { result ->
                    busy = false
                    message = when (result) {
                        is AuthResult.Ok -> { schedule = null; "Deletion canceled. Your account stays." }
                        is AuthResult.Err -> calleBexUserFacingApiMessage(result.message)
                    }
                }
            })
        }
        message?.let { Text(it) }
    }
}

@Composable
private fun MainActivity.AdvancedDiagnosticsSettingsScreen() {
    // Only a counter; incrementing it recomposes the screen so every system read below runs again.
    var checks by remember { mutableIntStateOf(0) }
    var entitled by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        background({ EntitlementApi().status(apiBaseUrl, sessionToken.orEmpty(), settingsSubjectId()) }) { result ->
            entitled = (result as? EntitlementResult.Ok)?.value?.entitled == true
            if (result is EntitlementResult.Ok) billingVerified = entitled
        }
    }
    // System state is not observable: reading checks makes "Recheck" read it all again; enrollment follows the app's state.
    val enrolled = checks.let { enrollmentState == GuidedEnrollmentState.Enrolled || store.isEnrolled() }
    val tunnelUp = AnchorVpnService.tunnelUp
    // The secure setting is compared with this package, and a failed read gives null;
    // reportedAlwaysOnVpnState combines that with whether the always-on step was acknowledged.
    val alwaysOn = reportedAlwaysOnVpnState(
        runCatching { Settings.Secure.getString(contentResolver, "always_on_vpn_app") == packageName }.getOrNull(),
        store.isOnboardingStepComplete("always_on_ack"),
    )
    // Any failure counts as not exempt, so the exemption button shows.
    val batteryExempt = runCatching {
        (getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(packageName)
    }.getOrDefault(false)
    // Any failure counts as not active, so the activation button shows.
    val adminActive = runCatching {
        (getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).isAdminActive(AnchorDeviceAdminReceiver.component(this))
    }.getOrDefault(false)
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions count as
    // allowed.
    val notificationsAllowed = Build.VERSION.SDK_INT < 33 ||
        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    // A failed package query gives an empty set, which reads as no workaround apps.
    val workaroundApps = CircumventionDetector.installedProxyApps(
        runCatching { packageManager.getInstalledPackages(0).map { it.packageName }.toSet() }.getOrDefault(emptySet())
    )
    AvCard(title = VowerSettingsDestination.AdvancedProtection.label) {
        SettingsIntro(VowerSettingsDestination.AdvancedProtection)
        AvStatusRow("Device enrollment", if (enrolled) "Enrolled as ${store.deviceId}." else "This phone is not enrolled.", statusKind(enrolled))
        // checks++ runs after the action so the enrollment row is read again at once.
        AvButton(
            text = if (enrolled) "Reset this phone's enrollment" else "Enroll this phone",
            style = AvButtonStyle.Secondary,
            onClick = { if (enrolled) resetLocalEnrollment() else enrollThisPhone(); checks++ },
        )
        AvStatusRow("DNS filter", if (tunnelUp) "On, answering through ${AnchorVpnService.dnsServer ?: "the filter"}." else "Off.", statusKind(tunnelUp))
        if (!tunnelUp) {
            // canEnableDnsFilter gates the button on enrollment and the entitlement fetched above.
            val allowed = canEnableDnsFilter(enrolled, entitled)
            if (!allowed) Text("The DNS filter starts once this phone is enrolled and billing is verified.")
            AvButton(text = "Turn on DNS filter", style = AvButtonStyle.Secondary, enabled = allowed, onClick = {
                startDnsFilter()
                checks++
            })
        }
        AvStatusRow(
            "Always-on VPN",
            when (alwaysOn) { true -> "Always-on VPN: ON"; false -> "Always-on VPN: off"; null -> "Always-on VPN: unknown" },
            statusKind(alwaysOn == true),
        )
        if (alwaysOn != true) {
            AvButton(text = "Open Always-on settings", style = AvButtonStyle.Secondary, onClick = { performGuidedCta(GuidedSetupCtaKind.OpenAlwaysOnSettings) })
        }
        AvStatusRow("Battery", BatteryOptimization.statusLabel(batteryExempt), statusKind(batteryExempt))
        if (!batteryExempt) {
            AvButton(text = "Request battery exemption", style = AvButtonStyle.Secondary, onClick = {
                performGuidedCta(GuidedSetupCtaKind.RequestBatteryExemption)
            })
        }
        AvStatusRow("Device admin", if (adminActive) "Device admin: active" else "Device admin: not active", statusKind(adminActive))
        if (!adminActive) AvButton(text = "Activate device admin", style = AvButtonStyle.Secondary, onClick = { activateDeviceAdmin() })
        AvStatusRow("Notifications", if (notificationsAllowed) "Notifications: allowed" else "Notifications: blocked", statusKind(notificationsAllowed))
        if (!notificationsAllowed) {
            AvButton(text = "Allow notifications", style = AvButtonStyle.Secondary, onClick = {
                performGuidedCta(GuidedSetupCtaKind.GrantNotifications)
            })
        }
        AvStatusRow(
            "Workaround apps",
            if (workaroundApps.isEmpty()) "None detected."
            else "${workaroundApps.size} detected: ${workaroundApps.sorted().joinToString { CircumventionDetector.friendlyName(it) }}.",
            statusKind(workaroundApps.isEmpty()),
        )
        // deepLinkTargetPackage picks at most one package; with null, no settings button appears.
        CircumventionDetector.deepLinkTargetPackage(workaroundApps)?.let { pkg ->
            AvButton(text = "Open ${CircumventionDetector.friendlyName(pkg)} app settings", style = AvButtonStyle.Secondary, onClick = {
                openSystemScreen(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg")))
            })
        }
        AvStatusRow(
            "Heartbeat",
            heartbeatSendSummary(store.lastHeartbeatFailureIso, store.heartbeatConsecutiveFailures, ZoneId.systemDefault().id),
            statusKind(store.heartbeatConsecutiveFailures == 0),
        )
        AvButton(text = "Recheck", style = AvButtonStyle.Secondary, onClick = { checks++ })
        AvButton(text = "Open Advanced info", onClick = { settingsDestination = VowerSettingsDestination.AdvancedInfo })
    }
}

@Composable
private fun MainActivity.AdvancedInfoSettingsScreen() {
    val zone = ZoneId.systemDefault().id
    // A failed lookup gives null, which the list below shows as "none".
    val version = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull()
    AvCard(title = VowerSettingsDestination.AdvancedInfo.label) {
        SettingsIntro(VowerSettingsDestination.AdvancedInfo)
        AvSectionTitle("Wake history")
        Text(ProtectionDiagnostics.summary(this@AdvancedInfoSettingsScreen))
        AvSectionTitle("Heartbeat send detail")
        Text(heartbeatSuccessSummary(store.lastHeartbeatSuccessIso, store.lastHeartbeatAttemptIso, store.lastHeartbeatStatus, zone))
        Text(
            heartbeatFailureSummary(
                store.lastHeartbeatFailureIso,
                store.lastHeartbeatError,
                store.heartbeatConsecutiveFailures,
                store.lastHeartbeatNetworkState,
                zone,
            )
        )
        Text(heartbeatSendSummary(store.lastHeartbeatFailureIso, store.heartbeatConsecutiveFailures, zone))
        AvSectionTitle("Network snapshot")
        Text(ProtectionDiagnostics.snapshot(this@AdvancedInfoSettingsScreen))
        AvSectionTitle("Support identifiers")
        // Each value prints as "none" when null; a blank subject id is mapped to null first so it
        // also shows "none".
        listOf(
            "Account" to account?.account?.id,
            "Vower" to settingsSubjectId().ifBlank { null },
            "Device" to store.deviceId,
            "Enrolled" to store.enrolledAtIso,
            "Push token" to store.fcmPushTokenId,
            "Next heartbeat sequence" to store.nextSeq.toString(),
            "App version" to version,
        ).forEach { (name, value) -> Text("$name: ${value ?: "none"}") }
        // Switches destination directly back to the diagnostics screen that links here.
        AvButton(text = "Back to Advanced diagnostics", style = AvButtonStyle.Secondary, onClick = {
            settingsDestination = VowerSettingsDestination.AdvancedProtection
        })
    }
}
