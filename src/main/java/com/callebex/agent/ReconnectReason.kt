package com.callebex.agent

import java.util.concurrent.atomic.AtomicBoolean

/**
 * One-shot marker that the next reconnect follows an auto-post update.
 * `consume()` returns the value at most once and then clears, so exactly one
 * caller receives it per mark.
 */
object ReconnectReason {
  private const val AUTO_POST_UPDATE = "auto_post_update"

  private val pending = AtomicBoolean(false)

  /** Marks that the next reconnect is caused by an auto-post update. */
  fun markAutoPostUpdate() {
    // Marking twice before a consume still yields a single value; marks do not accumulate.
    pending.set(true)
  }

  /**
   * The reconnect-reason value, or null when nothing is pending. Cleared once read.
   */
  fun consume(): String? = if (pending.compareAndSet(true, false)) AUTO_POST_UPDATE else null
}
