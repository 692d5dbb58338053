package com.callebex.agent

/** Result wrapper: either a value or an error message. */
sealed class RouterResult<out T> {
    data class Ok<T>(val value: T) : RouterResult<T>()
    data class Err(val message: String) : RouterResult<Nothing>()
}
