package com.callebex.agent

/**
 * A home network with its router protection state. custodyStatus and filterConfigurationStatus
 * override the nested custody and filtering statuses unless null or blank.
 */
data class HomeNetwork(
    val homeNetworkId: String,
    val subjectId: String,
    val label: String,
    val setupMode: String,
    val routerModel: String?,
    val lifecycleStatus: String,
    val custodyStatus: String?,
    val filterConfigurationStatus: String?,
    val currentAghClient: RouterCurrentAghClient?,
    val policyScope: RouterPolicyScope?,
    val coverageBoundary: RouterCoverageBoundary,
    val custody: RouterCustody,
    val filtering: RouterFiltering,
    val createdAt: String,
    val updatedAt: String
)
