/*
 * Holds a session token together with its expiry, both kept as strings.
 */
package com.callebex.agent

data class AuthSession(
    val token: String,
    val expiresAt: String,
)
