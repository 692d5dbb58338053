/*
 * Pairs a displayed button label with the GuidedSetupCtaKind it stands for.
 */
package com.callebex.agent

data class GuidedSetupCta(
    val label: String,
    val kind: GuidedSetupCtaKind,
)
