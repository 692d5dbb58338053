package com.callebex.agent

/** Result wrapper: either a value or an error message. */
sealed class ScriptureResult<out T> {
    data class Ok<T>(val value: T) : ScriptureResult<T>()
    /**
     * Err is a ScriptureResult<Nothing>, so it fits any expected result type.
     */
    data class Err(val message: String) : ScriptureResult<Nothing>()
}
