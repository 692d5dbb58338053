/*
 * Carries the result of scheduling an account deletion: a success flag, when deletion happens,
 * when recovery ends, and a notified count.
 */
package com.callebex.agent

data class AccountDeletionSchedule(
    val ok: Boolean,
    val deletionScheduledAt: String,
    val recoveryExpiresAt: String,
    val notified: Int
)
