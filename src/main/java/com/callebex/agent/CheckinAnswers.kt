/*
 * Holds one check-in's six yes/no answers as an immutable value.
 */
package com.callebex.agent

data class CheckinAnswers(
    val spentTimeWithGod: Boolean,
    val gotInWord: Boolean,
    val entertainedImpureThoughts: Boolean,
    val lookedAtWrongThing: Boolean,
    val tookImmoralAction: Boolean,
    val needsPartnerFollowup: Boolean
)
