/*
 * A fun interface, so a lambda can serve as the resolver.
 */
package com.callebex.agent

internal fun interface CanaryResolver {
    fun resolve(name: String)
}
