/*
 * Holds one subject's protected devices along with its generation timestamp.
 */
package com.callebex.agent

data class SubjectProtection(
    val subjectId: String,
    val displayName: String,
    val generatedAt: String,
    val devices: List<ProtectionDevice>,
)
