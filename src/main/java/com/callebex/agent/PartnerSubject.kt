/*
 * Immutable value pairing subjectId with partnerId, plus displayName and linkedAt strings.
 */
package com.callebex.agent

data class PartnerSubject(
    val subjectId: String,
    val partnerId: String,
    val displayName: String,
    val linkedAt: String,
)
