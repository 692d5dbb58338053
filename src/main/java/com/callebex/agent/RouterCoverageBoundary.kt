/*
 * Holds a boundary type tag with its copy text, compared by value.
 */
package com.callebex.agent

data class RouterCoverageBoundary(
    val type: String,
    val copy: String
)
