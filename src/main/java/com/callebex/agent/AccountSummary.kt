/*
 * Pairs an account profile with its login methods in one value.
 */
package com.callebex.agent

data class AccountSummary(val account: AccountProfile, val loginMethods: AccountLoginMethods)
