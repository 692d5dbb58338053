package com.callebex.agent

sealed class GroupAccountabilityResult<out T> {
    data class Ok<T>(val value: T) : GroupAccountabilityResult<T>()
    data class Err(val message: String) : GroupAccountabilityResult<Nothing>()
}
