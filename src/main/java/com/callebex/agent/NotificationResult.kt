/*
 * Carries either a success value of type T or an error message.
 */
package com.callebex.agent

sealed class NotificationResult<out T> {
    data class Ok<T>(val value: T) : NotificationResult<T>()
    data class Err(val message: String) : NotificationResult<Nothing>()
}
