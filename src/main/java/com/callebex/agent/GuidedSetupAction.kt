/*
 * Describes one guided setup step as an immutable record: its text, buttons, destination, evidence
 * and recheck policy.
 */
package com.callebex.agent

/**
 * Only the secondary button, partner section and error copy have defaults, and those defaults are
 * null.
 */
data class GuidedSetupAction(
    val kind: GuidedSetupActionKind,
    val title: String,
    val whyItMatters: String,
    val primaryCta: GuidedSetupCta,
    val secondaryCta: GuidedSetupCta? = null,
    val targetDestination: VowerDestination,
    val targetPartnerSection: PartnerViewSection? = null,
    val completionEvidence: List<GuidedCompletionEvidence>,
    val recheckBehavior: GuidedRecheckBehavior,
    val blockingErrorCopy: String? = null,
    val progress: GuidedSetupProgress,
)
