/*
 * A success-or-message outcome for adult-domain calls; Err extends Nothing so it fits any Ok type.
 */
package com.callebex.agent

sealed class AdultDomainResult<out T> {
    data class Ok<T>(val value: T) : AdultDomainResult<T>()
    data class Err(val message: String) : AdultDomainResult<Nothing>()
}
