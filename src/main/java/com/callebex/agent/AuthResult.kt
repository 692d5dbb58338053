/*
 * Carries either a successful value of type T or an error message.
 */
package com.callebex.agent

sealed class AuthResult<out T> {
    data class Ok<T>(val value: T) : AuthResult<T>()
    data class Err(val message: String) : AuthResult<Nothing>()
}
