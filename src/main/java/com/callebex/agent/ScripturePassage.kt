/*
 * Holds one scripture passage with its themes and saved state.
 */
package com.callebex.agent

data class ScripturePassage(
    val id: String,
    val reference: String,
    val text: String,
    val themes: List<String>,
    val saved: Boolean,
    val savedAt: String?,
)
