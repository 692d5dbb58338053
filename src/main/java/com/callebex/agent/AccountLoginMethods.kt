/*
 * Records which sign-in methods an account has; password is the only one tracked.
 */
package com.callebex.agent

data class AccountLoginMethods(
    val password: Boolean
)
