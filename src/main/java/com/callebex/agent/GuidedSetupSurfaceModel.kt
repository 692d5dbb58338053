package com.callebex.agent

/** What the guided setup card shows for one [GuidedSetupAction]. */
data class GuidedSetupSurfaceModel(
    val title: String,
    val whyItMatters: String,
    val progressLabel: String,
    val primaryCta: GuidedSetupCta,
    val secondaryCtas: List<GuidedSetupCta>,
    val completionEvidence: String,
    val blockingErrorCopy: String?,
    val isComplete: Boolean,
)
