package com.callebex.agent

/**
 * User-facing text asking for sign-in before blacklist changes.
 */
private const val SIGN_IN_FOR_BLACKLIST = "Sign in before managing blacklist entries."
