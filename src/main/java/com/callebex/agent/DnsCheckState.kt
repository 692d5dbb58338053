package com.callebex.agent

/**
 * Outcome of checking whether DNS filtering is active.
 */
enum class DnsCheckState { Blocked, Allowed, Inconclusive }
