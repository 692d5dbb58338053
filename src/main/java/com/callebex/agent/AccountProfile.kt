/*
 * Describes a signed-in account by id and email, with nullable subject and partner fields that may
 * each be absent.
 */
package com.callebex.agent

data class AccountProfile(
    val id: String,
    val email: String,
    val subjectId: String?,
    val subjectDisplayName: String?,
    val subjectUsername: String?,
    val subjectDisplayLabel: String?,
    val partnerId: String?,
    val partnerDisplayName: String?
)
