package com.callebex.agent

/**
 * Generic success/failure outcome for relationship operations.
 */
sealed class RelationshipResult<out T> {
  data class Ok<T>(val value: T) : RelationshipResult<T>()

  /**
   * Nothing lets Err stand in for a RelationshipResult of any T through the out variance.
   */
  data class Err(val message: String) : RelationshipResult<Nothing>()
}
