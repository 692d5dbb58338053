/*
 * Holds a parsed canary's name, nonce and deadline in seconds.
 */
package com.callebex.agent

internal data class Canary(
    val name: String,
    val nonce: String,
    val deadlineSeconds: Int,
)
