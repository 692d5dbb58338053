package com.callebex.agent

/**
 * Outcome of an operation: a value, an error message, or not found.
 */
sealed class CheckinResult<out T> {
    data class Ok<T>(val value: T) : CheckinResult<T>()
    /**
     * Using Nothing lets Err and NotFound stand for any CheckinResult<T>.
     */
    data class Err(val message: String) : CheckinResult<Nothing>()
    object NotFound : CheckinResult<Nothing>()
}
