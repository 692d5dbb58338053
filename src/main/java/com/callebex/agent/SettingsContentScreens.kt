/*
 * Builds three Settings screens as composable extensions on MainActivity: site whitelist requests,
 * the personal blacklist with adult-domain recommendations and the search-engine policy status,
 * and saved Scripture. Each screen keeps its lists, input fields, a busy flag and its messages in
 * remembered Compose state. It loads from an API object once the Vower's subject id is known and
 * reloads after each successful change. Calls go through MainActivity's background helper: the
 * first lambda makes the API call and the second applies the result to state, turning an Err into
 * a user-facing message. Subject-bound loads and changes return at once while the id is null, and
 * their buttons stay disabled then; Scripture search is the exception.
 */
package com.callebex.agent

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import com.callebex.agent.ui.AvButton
import com.callebex.agent.ui.AvButtonStyle
import com.callebex.agent.ui.AvCard
import com.callebex.agent.ui.AvColors
import com.callebex.agent.ui.AvStatusKind
import com.callebex.agent.ui.AvStatusRow
import com.callebex.agent.ui.AvTextField

/** The signed-in Vower's subject, once the account (or this phone's enrollment) names it. */
private val MainActivity.vowerSubjectId: String?
    get() = account?.account?.subjectId ?: store.subjectId

/**
 * Draws nothing for a null message, so screens can place it unconditionally and hide an error just
 * by setting their message back to null.
 */
@Composable
private fun ErrorText(message: String?) {
    message?.let { Text(it, color = AvColors.DangerBright) }
}

/** Settings > Whitelist: the Vower's site requests with their partner-decided state; request and remove. */
@Composable
internal fun MainActivity.WhitelistSettingsScreen() {
    // remember keeps one WhitelistApi for the life of this screen instead of building a new one on
    // every recomposition.
    val api = remember { WhitelistApi() }
    // Read again on every recomposition; when it turns from null into an id, the LaunchedEffect
    // keyed on it runs again and performs the first load.
    val subjectId = vowerSubjectId
    var entries by remember { mutableStateOf<List<WhitelistEntry>>(emptyList()) }
    var domain by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // Replaces the whole list with the server's copy; on failure the previous list stays on screen
    // and only the message changes.
    fun load() {
        val sid = subjectId ?: return
        background({ api.requests(apiBaseUrl, sessionToken.orEmpty(), sid) }) { result ->
            when (result) {
                is WhitelistResult.Ok -> entries = result.value
                is WhitelistResult.Err -> message = calleBexUserFacingApiMessage(result.message)
            }
        }
    }

    // Shared path for create and remove: work receives the subject id, and busy disables every
    // action button until the reply. On success the message is cleared, done runs, for example
    // clearing the domain field, and the list reloads so rows show the server's state rather than
    // a local guess.
    fun change(work: (String) -> WhitelistResult<WhitelistEntry>, done: () -> Unit = {}) {
        val sid = subjectId ?: return
        busy = true
        background({ work(sid) }) { result ->
            busy = false
            when (result) {
                is WhitelistResult.Ok -> { message = null; done(); load() }
                is WhitelistResult.Err -> message = calleBexUserFacingApiMessage(result.message)
            }
        }
    }

    // Keyed on subjectId, so a later sign-in or enrollment that supplies the id triggers the load;
    // with a null id, load returns without a call.
    LaunchedEffect(subjectId) { load() }

    AvCard(title = "Request a site") {
        Text("Ask your linked partners to allow a site the DNS filter blocks. It becomes active once a partner approves it.")
        AvTextField(value = domain, onValueChange = { domain = it }, label = "Site domain", singleLine = true)
        // The field text goes out as typed; domain is cleared only through done after an Ok, so a
        // rejected entry stays in the field for editing.
        AvButton(
            text = if (busy) "Please wait" else "Send request",
            enabled = !busy && subjectId != null,
            onClick = { change({ sid -> api.create(apiBaseUrl, sessionToken.orEmpty(), sid, domain) }) { domain = "" } },
        )
        ErrorText(message)
    }
    AvCard(title = "Your site requests") {
        if (entries.isEmpty()) Text("No site requests yet.")
        entries.forEach { entry ->
            AvStatusRow(
                label = entry.canonicalDomain,
                detail = listOfNotNull(entry.statusLabel(), entry.decisionNote).joinToString(" · "),
                kind = when {
                    // Order matters: a removed entry shows as Info whatever its state, so
                    // deletedAt is checked before approved and denied; any other state falls
                    // through to Warning.
                    entry.deletedAt != null -> AvStatusKind.Info
                    entry.state == "approved" -> AvStatusKind.Protected
                    entry.state == "denied" -> AvStatusKind.Danger
                    else -> AvStatusKind.Warning
                },
            )
            // Removed entries stay listed with their status but lose the Remove button.
            if (entry.deletedAt == null) {
                AvButton(
                    text = "Remove ${entry.canonicalDomain}",
                    style = AvButtonStyle.Secondary,
                    enabled = !busy,
                    onClick = { change({ sid -> api.remove(apiBaseUrl, sessionToken.orEmpty(), sid, entry.id) }) },
                )
            }
        }
    }
}

/**
 * Settings > Blocked domains: the personal blacklist (add, unblock), adult-domain recommendations
 * (submit, review state) and whether the search-engine policy is enforced on this phone.
 */
@Composable
internal fun MainActivity.BlockedDomainsSettingsScreen() {
    val blacklistApi = remember { BlacklistApi() }
    val adultApi = remember { AdultDomainApi() }
    val subjectId = vowerSubjectId
    var entries by remember { mutableStateOf<List<BlacklistEntry>>(emptyList()) }
    var submissions by remember { mutableStateOf<List<AdultDomainSubmission>>(emptyList()) }
    var blockDomain by remember { mutableStateOf("") }
    var recommendDomain by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var blacklistMessage by remember { mutableStateOf<String?>(null) }
    var adultMessage by remember { mutableStateOf<String?>(null) }

    // Errors go to blacklistMessage, so a failed load shows under the blacklist card and not under
    // the recommendations.
    fun loadBlacklist() {
        val sid = subjectId ?: return
        background({ blacklistApi.entries(apiBaseUrl, sessionToken.orEmpty(), sid) }) { result ->
            when (result) {
                is BlacklistResult.Ok -> entries = result.value
                is BlacklistResult.Err -> blacklistMessage = calleBexUserFacingApiMessage(result.message)
            }
        }
    }

    fun loadSubmissions() {
        val sid = subjectId ?: return
        background({ adultApi.submissions(apiBaseUrl, sessionToken.orEmpty(), sid) }) { result ->
            when (result) {
                is AdultDomainResult.Ok -> submissions = result.value
                is AdultDomainResult.Err -> adultMessage = calleBexUserFacingApiMessage(result.message)
            }
        }
    }

    // Same shape as the whitelist change path. busy is shared with submitRecommendation, so an add
    // or unblock in progress also disables the recommendation button, and the other way round.
    fun changeBlacklist(work: (String) -> BlacklistResult<BlacklistEntry>, done: () -> Unit = {}) {
        val sid = subjectId ?: return
        busy = true
        background({ work(sid) }) { result ->
            busy = false
            when (result) {
                is BlacklistResult.Ok -> { blacklistMessage = null; done(); loadBlacklist() }
                is BlacklistResult.Err -> blacklistMessage = calleBexUserFacingApiMessage(result.message)
            }
        }
    }

    // Sends the domain and the optional reason as typed; both fields are cleared only after an Ok,
    // then the submission list reloads.
    fun submitRecommendation() {
        val sid = subjectId ?: return
        busy = true
        background({ adultApi.submit(apiBaseUrl, sessionToken.orEmpty(), sid, recommendDomain, reason) }) { result ->
            busy = false
            when (result) {
                is AdultDomainResult.Ok -> { adultMessage = null; recommendDomain = ""; reason = ""; loadSubmissions() }
                is AdultDomainResult.Err -> adultMessage = calleBexUserFacingApiMessage(result.message)
            }
        }
    }

    // Both lists start loading whenever the subject id changes; each writes its errors to its own
    // card's message.
    LaunchedEffect(subjectId) {
        loadBlacklist()
        loadSubmissions()
    }

    AvCard(title = "Personal blacklist") {
        Text("Domains you add here are blocked on your protected devices.")
        AvTextField(value = blockDomain, onValueChange = { blockDomain = it }, label = "Domain to block", singleLine = true)
        AvButton(
            text = "Add to blacklist",
            enabled = !busy && subjectId != null,
            onClick = { changeBlacklist({ sid -> blacklistApi.add(apiBaseUrl, sessionToken.orEmpty(), sid, blockDomain) }) { blockDomain = "" } },
        )
        ErrorText(blacklistMessage)
        if (entries.isEmpty()) Text("No blacklist entries yet.")
        entries.forEach { entry ->
            AvStatusRow(
                label = entry.canonicalDomain,
                detail = listOfNotNull(entry.statusLabel(), entry.note).joinToString(" · "),
                kind = if (entry.state == "active") AvStatusKind.Protected else AvStatusKind.Info,
            )
            // Only active entries get an Unblock button; any other state shows as Info with no
            // action.
            if (entry.state == "active") {
                AvButton(
                    text = "Unblock ${entry.canonicalDomain}",
                    style = AvButtonStyle.Secondary,
                    enabled = !busy,
                    onClick = { changeBlacklist({ sid -> blacklistApi.remove(apiBaseUrl, sessionToken.orEmpty(), sid, entry.id) }) },
                )
            }
        }
    }
    AvCard(title = "Recommend an adult-content domain") {
        Text("The developers review each recommendation; approved domains are blocked for every Vower.")
        AvTextField(value = recommendDomain, onValueChange = { recommendDomain = it }, label = "Domain to recommend", singleLine = true)
        AvTextField(value = reason, onValueChange = { reason = it }, label = "Reason (optional)")
        AvButton(text = "Submit recommendation", enabled = !busy && subjectId != null, onClick = { submitRecommendation() })
        ErrorText(adultMessage)
        // This list has no empty text, so with no submissions the card ends after the message.
        submissions.forEach { submission ->
            AvStatusRow(
                label = submission.canonicalDomain,
                detail = listOfNotNull(submission.statusLabel(), submission.reviewNote).joinToString(" · "),
                kind = if (submission.status == "approved") AvStatusKind.Protected else AvStatusKind.Info,
            )
        }
    }
    AvCard(title = "Search-engine policy") {
        // A plain read at composition; both the label and the status kind below follow from this
        // one boolean.
        val enforced = AnchorVpnService.tunnelUp
        AvStatusRow(
            label = if (enforced) "Enforced" else "Not enforced on this phone",
            detail = if (enforced) {
                "The DNS filter holds search engines to their safe-search mode."
            } else {
                "Search engines are held to safe search while the DNS filter runs; turn it on in Advanced diagnostics."
            },
            kind = if (enforced) AvStatusKind.Protected else AvStatusKind.Warning,
        )
    }
}

/** Settings > Saved Scripture: today's passage, saved passages, search, save and unsave. */
@Composable
internal fun MainActivity.SavedScriptureSettingsScreen() {
    val api = remember { ScriptureApi() }
    val subjectId = vowerSubjectId
    var today by remember { mutableStateOf<DailyScripture?>(null) }
    var saved by remember { mutableStateOf<List<ScripturePassage>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<ScripturePassage>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    fun loadSaved() {
        val sid = subjectId ?: return
        background({ api.saved(apiBaseUrl, sessionToken.orEmpty(), sid) }) { result ->
            when (result) {
                is ScriptureResult.Ok -> saved = result.value
                is ScriptureResult.Err -> message = calleBexUserFacingApiMessage(result.message)
            }
        }
    }

    // One path for both directions: the flag picks save or unsave, and on success loadSaved
    // refreshes saved, which rebuilds savedIds and flips every matching Passage button.
    fun setSaved(passage: ScripturePassage, save: Boolean) {
        val sid = subjectId ?: return
        busy = true
        background({
            val token = sessionToken.orEmpty()
            if (save) api.save(apiBaseUrl, token, sid, passage.id) else api.unsave(apiBaseUrl, token, sid, passage.id)
        }) { result ->
            busy = false
            when (result) {
                is ScriptureResult.Ok -> { message = null; loadSaved() }
                is ScriptureResult.Err -> message = calleBexUserFacingApiMessage(result.message)
            }
        }
    }

    // Needs no subject id, only the session token. results stays null until the first reply, which
    // keeps the result area empty, while an Ok with an empty list shows the no-match text.
    fun search() {
        busy = true
        background({ api.search(apiBaseUrl, sessionToken.orEmpty(), query) }) { result ->
            busy = false
            when (result) {
                is ScriptureResult.Ok -> { message = null; results = result.value }
                is ScriptureResult.Err -> message = calleBexUserFacingApiMessage(result.message)
            }
        }
    }

    // Without an id, neither call starts. A failed fetch of today's passage is ignored, which
    // leaves the Today card hidden.
    LaunchedEffect(subjectId) {
        val sid = subjectId ?: return@LaunchedEffect
        loadSaved()
        background({ api.today(apiBaseUrl, sessionToken.orEmpty(), sid) }) { result ->
            if (result is ScriptureResult.Ok) today = result.value
        }
    }

    // Rebuilt from saved on each recomposition; a passage shown in today, saved and results at
    // once gets the same Save or Unsave state in all three places.
    val savedIds = saved.map { it.id }.toSet()

    // Local composable that shares busy and setSaved with the screen; onClick passes the negation
    // of isSaved, so a saved passage is unsaved and an unsaved one saved.
    @Composable
    fun Passage(passage: ScripturePassage) {
        Text(passage.reference, fontWeight = FontWeight.SemiBold)
        Text(passage.text)
        val isSaved = passage.id in savedIds
        AvButton(
            text = if (isSaved) "Unsave ${passage.reference}" else "Save ${passage.reference}",
            style = if (isSaved) AvButtonStyle.Secondary else AvButtonStyle.Primary,
            enabled = !busy,
            onClick = { setSaved(passage, !isSaved) },
        )
    }

    // This card appears only after today's fetch has succeeded.
    today?.let { daily ->
        AvCard(title = "Today's Scripture") {
            daily.theme?.let { Text(it, color = AvColors.MutedLight) }
            Passage(daily.passage)
        }
    }
    AvCard(title = "Saved passages") {
        ErrorText(message)
        if (saved.isEmpty()) Text("No saved passages yet. Save a passage to keep it here for memorization.")
        saved.forEach { Passage(it) }
    }
    AvCard(title = "Find a passage") {
        AvTextField(value = query, onValueChange = { query = it }, label = "Search Scripture", singleLine = true)
        AvButton(text = if (busy) "Please wait" else "Search", enabled = !busy, onClick = { search() })
        // Null means no search has finished yet, so nothing shows here, not even the no-match
        // text.
        results?.let { found ->
            if (found.isEmpty()) Text("No passages match.")
            found.forEach { Passage(it) }
        }
    }
}
