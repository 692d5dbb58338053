/*
 * Either a value or an error message; Err fits any T through covariance.
 */
package com.callebex.agent

sealed class WhitelistResult<out T> {
    data class Ok<T>(val value: T) : WhitelistResult<T>()
    data class Err(val message: String) : WhitelistResult<Nothing>()
}
