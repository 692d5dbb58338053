package com.callebex.agent

/**
 * Message used when whitelist requests are loaded without a selected linked Vower.
 */
private val SELECT_LINKED_VOWER_FOR_WHITELIST: String = "Select a linked Vower before loading whitelist requests."

private val SIGN_IN_FOR_WHITELIST: String = "Sign in before managing whitelist requests."
