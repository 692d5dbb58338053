/*
 * Filtering status with copy, an optional dohUrl, fallback DNS entries and setup instruction
 * lines.
 */
package com.callebex.agent

data class RouterFiltering(
    val status: String,
    val copy: String,
    val dohUrl: String?,
    val fallbackDns: List<String>,
    val setupInstructions: List<String>
)
