package com.callebex.agent

/**
 * Which subject's policy the router filters with; every field stays an unparsed string.
 */
data class RouterPolicyScope(
    val type: String,
    val subjectId: String,
    val whitelist: String,
    val blacklist: String,
    val multiVowerHomes: String
) {
    /** True when the scope has a known type and is bound to exactly [subjectId]. */
    fun isKnownForSubject(subjectId: String): Boolean =
        type.isNotBlank() && type != "unknown" && subjectId.isNotBlank() && this.subjectId == subjectId
}
