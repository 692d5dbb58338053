package com.callebex.agent

/**
 * Holds the updated network, with a setup token and expiry that may each be null.
 */
data class HomeNetworkMutation(
    val homeNetwork: HomeNetwork,
    val setupToken: String?,
    val setupTokenExpiresAt: String?,
)
