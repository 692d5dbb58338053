package com.callebex.agent

/**
 * Err is a MessageResult<Nothing>, so through covariance one Err fits any MessageResult<T>.
 */
sealed class MessageResult<out T> {
    data class Ok<T>(val value: T) : MessageResult<T>()
    data class Err(val message: String) : MessageResult<Nothing>()
}
