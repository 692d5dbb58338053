package com.callebex.agent

/**
 * File-private message for blocked-domain requests made without signing in.
 */
private const val SIGN_IN_FOR_ADULT_DOMAINS = "Sign in before submitting blocked-domain requests."
