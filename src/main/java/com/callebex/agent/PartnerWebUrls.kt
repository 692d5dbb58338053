package com.callebex.agent

internal object PartnerWebUrls {
    fun dashboard(origin: String): String =
        "${normalizeOrigin(origin)}/partner/dashboard"

    /**
     * subjectId is inserted into the path as given, without encoding.
     */
    fun vower(origin: String, subjectId: String): String =
        "${normalizeOrigin(origin)}/partner/vowers/$subjectId"

    /**
     * Host component of [origin] (user info and port stripped), or null when
     * there is no parseable scheme://host.
     * Deliberately string-based (no android.net.Uri).
     */
    fun host(origin: String): String? {
        val trimmed = origin.trim()
        val schemeEnd = trimmed.indexOf("://")
        if (schemeEnd < 0) return null
        val afterScheme = trimmed.substring(schemeEnd + 3)
        val authority = afterScheme.substringBefore('/')
        // Last '@' drops user info and ':' drops the port, so "u@h:8080" yields "h".
        val hostAndPort = authority.substringAfterLast('@')
        val host = hostAndPort.substringBefore(':')
        return host.ifBlank { null }
    }

    private fun normalizeOrigin(origin: String): String =
        origin.trim().trimEnd('/')
}
