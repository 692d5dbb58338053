/*
 * Holds either a value or an error message, and Err, typed Nothing, fits every T.
 */
package com.callebex.agent

sealed class EntitlementResult<out T> {
    data class Ok<T>(val value: T) : EntitlementResult<T>()
    data class Err(val message: String) : EntitlementResult<Nothing>()
}
