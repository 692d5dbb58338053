package com.callebex.agent

/** completed counts the setup checks that hold; total is the number of checks. */
data class GuidedSetupProgress(
    val completed: Int,
    val total: Int,
)
