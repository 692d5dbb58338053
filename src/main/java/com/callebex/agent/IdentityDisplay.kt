package com.callebex.agent

fun usernameFromEmail(email: String?): String = email
    ?.trim()
    ?.substringBefore("@")
    ?.trim()
    .orEmpty()
    .ifBlank { "vower" }

fun personDisplayLabel(displayName: String?, username: String?): String {
    val cleanUsername = username?.trim().orEmpty()
    val cleanName = displayName?.trim().orEmpty().ifBlank { cleanUsername.ifBlank { "Vower" } }
    return if (cleanUsername.isBlank()) cleanName else "$cleanName ($cleanUsername)"
}
