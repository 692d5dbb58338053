/*
 * Resolves a canary's name through the resolver, skips a null canary, and logs any failure instead
 * of rethrowing it.
 */
package com.callebex.agent

import android.util.Log

internal object CanaryDispatcher {
    private const val TAG = "CanaryDispatcher"

    fun dispatch(
        canary: Canary?,
        resolver: CanaryResolver,
        log: (String, Throwable) -> Unit = { message, throwable ->
            Log.w(TAG, message, throwable)
        },
    ) {
        if (canary == null) return
        try {
            resolver.resolve(canary.name)
        } catch (throwable: Exception) {
            log("canary resolve failed for ${canary.name}", throwable)
        }
    }
}
