/*
 * Client for a group accountability HTTP service, with one method per endpoint under
 * /groups/subjects/{subjectId}/. Every public method first rejects a blank bearer token or subject
 * id, then checks its own inputs and builds a JSON body. It passes the body to request, or to
 * requestRaw for assignAtSetup, which open a connection through the injected factory, send the
 * bearer token and read the reply from the input or error stream. Errors from transport, parsing
 * or the server come back as error results and are not thrown. The companion parsers turn the
 * reply into model objects. The connection factory is the only shared state, so calls can be made
 * in any order.
 */
package com.callebex.agent

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Every request is opened through openConnection, so callers can supply another connection source;
 * the default casts URL.openConnection to HttpURLConnection.
 */
class GroupAccountabilityApi(
    private val openConnection: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
) {
    // Sends a GET with no body; the result is the reply's "status" object. If that key is missing,
    // getJSONObject throws, and request turns the exception into Err.
    fun status(
        baseUrl: String,
        bearerToken: String,
        subjectId: String,
    ): GroupAccountabilityResult<GroupStatus> {
        // Stops with the first auth error before any URL is built or any network call is made.
        validateAuth(bearerToken, subjectId)?.let { return it }
        return request(
            method = "GET",
            endpoint = "${baseUrl.trimEnd('/')}/groups/subjects/${subjectId.trim()}/status",
            bearerToken = bearerToken,
            body = null,
        ) { json -> parseStatus(json.getJSONObject("status")) }
    }

    /**
     * Places the user in a same-sex group at setup; the sex must be "male" or "female".
     */
    fun assignAtSetup(
        baseUrl: String,
        bearerToken: String,
        subjectId: String,
        sex: String,
        dateOfBirth: String? = null,
    ): GroupAssignmentResult {
        // This method returns GroupAssignmentResult, not GroupAccountabilityResult, so the auth
        // Err is re-wrapped as Failed with the same message.
        validateAuth(bearerToken, subjectId)?.let {
            return GroupAssignmentResult.Failed(it.message)
        }
        // Normalised before the check, so " Male " passes and is sent as "male".
        val cleanSex = sex.trim().lowercase()
        if (cleanSex != "male" && cleanSex != "female") {
            return GroupAssignmentResult.Failed("Choose male or female to find a same-sex group.")
        }

        // A null or blank date of birth is left out of the body entirely; otherwise the trimmed
        // value is sent.
        val body =
            JSONObject().put("sex", cleanSex).also { json ->
                dateOfBirth?.takeIf { it.isNotBlank() }?.trim()?.let {
                    // DATE_PATTERN checks only the digit shape, not whether the date exists; the
                    // return inside the inline lambdas leaves assignAtSetup before any request is
                    // made.
                    if (!DATE_PATTERN.matches(it)) {
                        return GroupAssignmentResult.Failed("Date of birth must be YYYY-MM-DD.")
                    }
                    json.put("dateOfBirth", it)
                }
            }

        // Uses requestRaw, not request, so non-2xx replies reach the lambda below with their
        // status code and body.
        return requestRaw(
            method = "POST",
            endpoint = "${baseUrl.trimEnd('/')}/groups/subjects/${subjectId.trim()}/assign",
            bearerToken = bearerToken,
            body = body,
            onError = { message -> GroupAssignmentResult.Failed(message) },
        ) { code, json ->
            if (code in 200..299) {
                // A 2xx reply without a "status" object throws here, and requestRaw's catch
                // reports it through onError as Failed.
                GroupAssignmentResult.Assigned(parseStatus(json.getJSONObject("status")))
            } else {
                when {
                    // This error code is matched on any non-2xx status and yields its own result
                    // with no message.
                    json.optString("error") == "minor_requires_guardian" ->
                        GroupAssignmentResult.MinorRequiresGuardian
                    else -> {
                        // Fallback order is message, then error, then a fixed text; for example
                        // {"error":"group_full"} gives Failed("group_full").
                        val message =
                            json
                                .optString("message")
                                .ifBlank { json.optString("error").ifBlank { "Could not place you in a group." } }
                        GroupAssignmentResult.Failed(message)
                    }
                }
            }
        }
    }

    fun join(
        baseUrl: String,
        bearerToken: String,
        subjectId: String,
        genderBucket: String,
        displayAlias: String,
    ): GroupAccountabilityResult<GroupStatus> {
        validateAuth(bearerToken, subjectId)?.let { return it }
        // Same male/female rule as assignAtSetup, but failure here is an Err on the generic result
        // type.
        val cleanGender = genderBucket.trim().lowercase()
        if (cleanGender != "male" && cleanGender != "female") {
            return GroupAccountabilityResult.Err("Choose a same-gender group.")
        }
        val cleanAlias = displayAlias.trim()
        // Length is measured after trimming, so "  Al  " becomes "Al" and passes at 2 characters,
        // while "A" fails; any "@" is refused even inside the 2 to 40 range.
        if (cleanAlias.length !in 2..40 || cleanAlias.contains("@")) {
            return GroupAccountabilityResult.Err("Choose an anonymous alias from 2 to 40 characters.")
        }
        return request(
            method = "POST",
            endpoint = "${baseUrl.trimEnd('/')}/groups/subjects/${subjectId.trim()}/join",
            bearerToken = bearerToken,
            body =
                JSONObject()
                    .put("genderBucket", cleanGender)
                    .put("displayAlias", cleanAlias),
        ) { json -> parseStatus(json.getJSONObject("status")) }
    }

    fun shareCheckin(
        baseUrl: String,
        bearerToken: String,
        subjectId: String,
        date: String,
    ): GroupAccountabilityResult<GroupShareResult> {
        validateAuth(bearerToken, subjectId)?.let { return it }
        // The trimmed date is both checked and used as the last path segment, so the check and the
        // URL see the same text.
        if (!DATE_PATTERN.matches(date.trim())) {
            return GroupAccountabilityResult.Err("Check-in date must be YYYY-MM-DD.")
        }
        // An empty JSONObject is still a body, so "{}" is written with a JSON Content-Type.
        return request(
            method = "POST",
            endpoint = "${baseUrl.trimEnd('/')}/groups/subjects/${subjectId.trim()}/shares/${date.trim()}",
            bearerToken = bearerToken,
            body = JSONObject(),
        ) { json ->
            GroupShareResult(
                share = parseShare(json.getJSONObject("share")),
                status = parseStatus(json.getJSONObject("status")),
            )
        }
    }

    fun listMessages(
        baseUrl: String,
        bearerToken: String,
        subjectId: String,
        limit: Int = 30,
    ): GroupAccountabilityResult<GroupMessagesResult> {
        validateAuth(bearerToken, subjectId)?.let { return it }
        // Out-of-range limits are clamped, not refused: 0 becomes 1 and 500 becomes 100.
        val cleanLimit = limit.coerceIn(1, 100)
        return request(
            method = "GET",
            endpoint = "${baseUrl.trimEnd('/')}/groups/subjects/${subjectId.trim()}/messages?limit=$cleanLimit",
            bearerToken = bearerToken,
            body = null,
        ) { json ->
            GroupMessagesResult(
                messages = parseMessages(json),
                unreadCount = json.optInt("unreadCount", 0),
            )
        }
    }

    fun sendMessage(
        baseUrl: String,
        bearerToken: String,
        subjectId: String,
        messageBody: String,
    ): GroupAccountabilityResult<SentGroupMessage> {
        validateAuth(bearerToken, subjectId)?.let { return it }
        val cleanBody = messageBody.trim()
        // Both checks apply to the trimmed text, so whitespace-only input is refused and
        // surrounding spaces do not count toward the 5000-character limit.
        if (cleanBody.isBlank()) {
            return GroupAccountabilityResult.Err("Enter a group message before sending.")
        }
        if (cleanBody.length > 5000) {
            return GroupAccountabilityResult.Err("Group message must be 5000 characters or fewer.")
        }
        return request(
            method = "POST",
            endpoint = "${baseUrl.trimEnd('/')}/groups/subjects/${subjectId.trim()}/messages",
            bearerToken = bearerToken,
            body = JSONObject().put("body", cleanBody),
        ) { json ->
            SentGroupMessage(
                message = parseMessage(json.getJSONObject("message")),
                notified = json.optInt("notified", 0),
            )
        }
    }

    fun markMessagesRead(
        baseUrl: String,
        bearerToken: String,
        subjectId: String,
    ): GroupAccountabilityResult<Boolean> {
        validateAuth(bearerToken, subjectId)?.let { return it }
        return request(
            method = "POST",
            endpoint = "${baseUrl.trimEnd('/')}/groups/subjects/${subjectId.trim()}/messages/read",
            bearerToken = bearerToken,
            body = JSONObject(),
        ) { json -> json.optBoolean("read", true) }
    }

    fun reportMisuse(
        baseUrl: String,
        bearerToken: String,
        subjectId: String,
        reason: String,
        reportedMembershipId: String? = null,
        messageId: String? = null,
        details: String? = null,
    ): GroupAccountabilityResult<GroupSafetyReportResult> {
        validateAuth(bearerToken, subjectId)?.let { return it }
        // The reason is lowercased before the set lookup, so "Spam" is accepted and sent as
        // "spam".
        val cleanReason = reason.trim().lowercase()
        if (cleanReason !in
            setOf("abuse", "harassment", "sexual_content", "spam", "unsafe_contact", "other")
        ) {
            return GroupAccountabilityResult.Err("Choose a valid group report reason.")
        }
        // A null details value becomes "", so the length check and the blank checks below need no
        // null case.
        val cleanDetails = details?.trim().orEmpty()
        if (cleanDetails.length > 1000) {
            return GroupAccountabilityResult.Err("Group report details must be 1000 characters or fewer.")
        }
        // A report needs at least one target: a member id, a message id or non-blank details.
        if (reportedMembershipId.isNullOrBlank() && messageId.isNullOrBlank() && cleanDetails.isBlank()) {
            return GroupAccountabilityResult.Err("Choose a member, message, or details before reporting.")
        }
        // Only non-blank ids are added, each trimmed; blank details are left out as well.
        val body =
            JSONObject()
                .put("reason", cleanReason)
                .also { json ->
                    if (!reportedMembershipId.isNullOrBlank()) {
                        json.put("reportedMembershipId", reportedMembershipId.trim())
                    }
                    if (!messageId.isNullOrBlank()) {
                        json.put("messageId", messageId.trim())
                    }
                    if (cleanDetails.isNotBlank()) {
                        json.put("details", cleanDetails)
                    }
                }
        return request(
            method = "POST",
            endpoint = "${baseUrl.trimEnd('/')}/groups/subjects/${subjectId.trim()}/reports",
            bearerToken = bearerToken,
            body = body,
        ) { json ->
            GroupSafetyReportResult(report = parseSafetyReport(json.getJSONObject("report")))
        }
    }

    fun blockMember(
        baseUrl: String,
        bearerToken: String,
        subjectId: String,
        blockedMembershipId: String,
    ): GroupAccountabilityResult<GroupBlockResult> {
        validateAuth(bearerToken, subjectId)?.let { return it }
        if (blockedMembershipId.isBlank()) {
            return GroupAccountabilityResult.Err("Choose a group member before blocking.")
        }
        return request(
            method = "POST",
            endpoint = "${baseUrl.trimEnd('/')}/groups/subjects/${subjectId.trim()}/blocks",
            bearerToken = bearerToken,
            body = JSONObject().put("blockedMembershipId", blockedMembershipId.trim()),
        ) { json -> GroupBlockResult(blockedMembershipId = json.getString("blockedMembershipId")) }
    }

    fun leaveGroup(
        baseUrl: String,
        bearerToken: String,
        subjectId: String,
    ): GroupAccountabilityResult<GroupLeaveResult> {
        validateAuth(bearerToken, subjectId)?.let { return it }
        return request(
            method = "POST",
            endpoint = "${baseUrl.trimEnd('/')}/groups/subjects/${subjectId.trim()}/leave",
            bearerToken = bearerToken,
            body = JSONObject(),
        ) { json -> GroupLeaveResult(status = parseStatus(json.getJSONObject("status"))) }
    }

    // The token is checked first, so when both values are blank the caller sees the sign-in
    // message.
    private fun validateAuth(
        bearerToken: String,
        subjectId: String,
    ): GroupAccountabilityResult.Err? =
        when {
            bearerToken.isBlank() ->
                GroupAccountabilityResult.Err("Sign in before opening group accountability.")
            subjectId.isBlank() ->
                GroupAccountabilityResult.Err("Enroll this device before opening group accountability.")
            else -> null
        }

    private fun <T> request(
        method: String,
        endpoint: String,
        bearerToken: String,
        body: JSONObject?,
        parse: (JSONObject) -> T,
    ): GroupAccountabilityResult<T> {
        // Everything up to and including writing the body is in this try, so a malformed URL, a
        // connect failure or a write error returns Err with the exception's message, or a fixed
        // text when the message is null.
        val connection =
            try {
                openConnection(URL(endpoint)).apply {
                    requestMethod = method
                    // Connect and read timeouts are 10,000 ms each, that is 10 seconds.
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    setRequestProperty("Authorization", "Bearer $bearerToken")
                    setRequestProperty("Accept", "application/json")
                    // Only a non-null body sets doOutput and Content-Type; doOutput must be set
                    // before outputStream is requested, and use closes the stream once the UTF-8
                    // bytes are written.
                    body?.let {
                        val bytes = it.toString().toByteArray(Charsets.UTF_8)
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        outputStream.use { os -> os.write(bytes) }
                    }
                }
            } catch (error: Exception) {
                return GroupAccountabilityResult.Err(error.message ?: "Group accountability request failed.")
            }

        // Reading the status, reading the reply, parsing JSON and the caller's parse lambda all
        // share this catch, so missing keys or invalid JSON become Err and are not thrown.
        return try {
            val text = readResponse(connection)
            // An empty reply becomes an empty object, so parsers that use opt* defaults still
            // succeed and error extraction falls through to the fixed text.
            val json = if (text.isNotBlank()) JSONObject(text) else JSONObject()
            if (connection.responseCode in 200..299) {
                GroupAccountabilityResult.Ok(parse(json))
            } else {
                // Same message, then error, then fixed-text fallback as assignAtSetup uses.
                val message =
                    json.optString("message")
                        .ifBlank { json.optString("error").ifBlank { "Group accountability request failed." } }
                GroupAccountabilityResult.Err(message)
            }
        } catch (error: Exception) {
            GroupAccountabilityResult.Err(error.message ?: "Group accountability request failed.")
        }
    }

    /**
     * Same network plumbing as [request] but hands the caller both the HTTP status
     * and the parsed body, so a caller can branch on non-2xx statuses that carry an
     * `error` code instead of collapsing everything outside 2xx into a generic failure.
     */
    private fun <T> requestRaw(
        method: String,
        endpoint: String,
        bearerToken: String,
        body: JSONObject?,
        onError: (String) -> T,
        parse: (Int, JSONObject) -> T,
    ): T {
        // The connect and write steps are the same as in request, except that failures go through
        // the caller's onError.
        val connection =
            try {
                openConnection(URL(endpoint)).apply {
                    requestMethod = method
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    setRequestProperty("Authorization", "Bearer $bearerToken")
                    setRequestProperty("Accept", "application/json")
                    body?.let {
                        val bytes = it.toString().toByteArray(Charsets.UTF_8)
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        outputStream.use { os -> os.write(bytes) }
                    }
                }
            } catch (error: Exception) {
                return onError(error.message ?: "Group accountability request failed.")
            }

        return try {
            val text = readResponse(connection)
            val json = if (text.isNotBlank()) JSONObject(text) else JSONObject()
            // The status code is passed through unchanged, so the caller decides what counts as
            // success.
            parse(connection.responseCode, json)
        } catch (error: Exception) {
            onError(error.message ?: "Group accountability request failed.")
        }
    }

    // A 2xx reply is read from inputStream. For other codes, errorStream is used, falling back to
    // inputStream when errorStream is null. On HttpURLConnection, inputStream throws for error
    // statuses, and the callers' catch turns that into an error result.
    private fun readResponse(connection: HttpURLConnection): String {
        val stream =
            if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: connection.inputStream
            }
        // The stream is closed after being fully read and decoded as UTF-8; a null stream yields
        // "".
        return stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
    }

    companion object {
        /**
         * Used with matches, so the whole trimmed string must be four digits, a dash, two digits,
         * a dash and two digits, with nothing around it.
         */
        private val DATE_PATTERN = "\\d{4}-\\d{2}-\\d{2}".toRegex()

        // Treats blank values and the literal "null" as absent.
        private fun JSONObject.optValue(key: String): String? =
            optString(key).takeIf { it.isNotBlank() && it != "null" }

        /**
         * subjectId, eligible and eligibilityReason are required and throw if missing. isNull is
         * true for both a missing key and JSON null, so either gives no membership. Missing
         * members or recentShares arrays become empty lists.
         */
        fun parseStatus(json: JSONObject): GroupStatus =
            GroupStatus(
                subjectId = json.getString("subjectId"),
                eligible = json.getBoolean("eligible"),
                eligibilityReason = json.getString("eligibilityReason"),
                guardianRequired = json.optBoolean("guardianRequired", false),
                genderBucket = json.optValue("genderBucket"),
                membership = if (json.isNull("membership")) null else parseMembership(json.getJSONObject("membership")),
                members =
                    json.optJSONArray("members")?.let { arr ->
                        List(arr.length()) { i -> parseMember(arr.getJSONObject(i)) }
                    } ?: emptyList(),
                recentShares =
                    json.optJSONArray("recentShares")?.let { arr ->
                        List(arr.length()) { i -> parseShare(arr.getJSONObject(i)) }
                    } ?: emptyList(),
            )

        /**
         * Only avatarKey is optional; the other four keys must be present or getString throws.
         */
        fun parseMembership(json: JSONObject): GroupMembership =
            GroupMembership(
                membershipId = json.getString("membershipId"),
                groupId = json.getString("groupId"),
                displayAlias = json.getString("displayAlias"),
                avatarKey = json.optValue("avatarKey"),
                joinedAt = json.getString("joinedAt"),
            )

        /**
         * isSelf defaults to false when the key is absent.
         */
        fun parseMember(json: JSONObject): GroupMember =
            GroupMember(
                membershipId = json.getString("membershipId"),
                displayAlias = json.getString("displayAlias"),
                avatarKey = json.optValue("avatarKey"),
                joinedAt = json.getString("joinedAt"),
                isSelf = json.optBoolean("isSelf", false),
            )

        /**
         * id, groupId, membershipId, displayAlias, date and sharedAt are required. The timestamp
         * fields go through optValue, so blank values become null. A missing unfavorableAnswerKeys
         * array becomes an empty list, and each element is read with getString.
         */
        fun parseShare(json: JSONObject): GroupShare =
            GroupShare(
                id = json.getString("id"),
                groupId = json.getString("groupId"),
                membershipId = json.getString("membershipId"),
                displayAlias = json.getString("displayAlias"),
                avatarKey = json.optValue("avatarKey"),
                date = json.getString("date"),
                submittedAt = json.optValue("submittedAt"),
                edited = json.optBoolean("edited", false),
                editedAt = json.optValue("editedAt"),
                missedAt = json.optValue("missedAt"),
                unfavorableAnswerKeys =
                    json.optJSONArray("unfavorableAnswerKeys")?.let { arr ->
                        List(arr.length()) { i -> arr.getString(i) }
                    } ?: emptyList(),
                needsFollowUp = json.optBoolean("needsFollowUp", false),
                sharedAt = json.getString("sharedAt"),
            )

        /**
         * A reply without a "messages" array gives an empty list rather than an error.
         */
        fun parseMessages(json: JSONObject): List<GroupMessage> =
            json.optJSONArray("messages")?.let { arr ->
                List(arr.length()) { i -> parseMessage(arr.getJSONObject(i)) }
            } ?: emptyList()

        /**
         * A missing or blank sender alias is shown as "Former member". body is null when the key
         * is missing, is JSON null, or holds the literal string "null".
         */
        fun parseMessage(json: JSONObject): GroupMessage =
            GroupMessage(
                id = json.getString("id"),
                groupId = json.getString("groupId"),
                senderMembershipId = json.optValue("senderMembershipId"),
                senderDisplayAlias = json.optString("senderDisplayAlias").ifBlank { "Former member" },
                senderAvatarKey = json.optValue("senderAvatarKey"),
                senderIsSelf = json.optBoolean("senderIsSelf", false),
                body = if (json.isNull("body")) null else json.optString("body").takeIf { it != "null" },
                bodyRedactedAt = json.optValue("bodyRedactedAt"),
                createdAt = json.getString("createdAt"),
            )

        /**
         * id, groupId, reporterMembershipId, reason, status and createdAt are required. The
         * resolution and target fields go through optValue, so an open report with blank or
         * missing values gets nulls.
         */
        fun parseSafetyReport(json: JSONObject): GroupSafetyReport =
            GroupSafetyReport(
                id = json.getString("id"),
                groupId = json.getString("groupId"),
                reporterMembershipId = json.getString("reporterMembershipId"),
                reportedMembershipId = json.optValue("reportedMembershipId"),
                reportedMessageId = json.optValue("reportedMessageId"),
                reason = json.getString("reason"),
                details = json.optValue("details"),
                status = json.getString("status"),
                resolutionNote = json.optValue("resolutionNote"),
                resolvedBy = json.optValue("resolvedBy"),
                resolvedAt = json.optValue("resolvedAt"),
                createdAt = json.getString("createdAt"),
            )
    }
}
