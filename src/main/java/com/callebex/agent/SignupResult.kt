package com.callebex.agent

/** Result of account signup. */
data class SignupResult(
    val accountId: String,
)
