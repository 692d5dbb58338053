/*
 * An immutable value for one protection warning, with its tamper flags and proxy package names.
 */
package com.callebex.agent

data class ProtectionWarning(
    val id: String,
    val kind: String,
    val severity: String,
    val cause: String?,
    val raisedAt: String,
    val tamperFlags: List<String>,
    val proxyPackages: List<String>,
)
