/*
 * Because the class is sealed, callers can branch on Ok or Err with an exhaustive when.
 */
package com.callebex.agent

// ──────────────────────────────────────────────────────────────────────────────
// Internal Result type for simple ok/err outcomes.
// ──────────────────────────────────────────────────────────────────────────────

internal sealed class BlacklistResult<out T> {
    data class Ok<T>(val value: T) : BlacklistResult<T>()
    /**
     * Err extends BlacklistResult<Nothing>, so covariance lets it stand in for any
     * BlacklistResult<T>.
     */
    data class Err(val message: String) : BlacklistResult<Nothing>()
}
