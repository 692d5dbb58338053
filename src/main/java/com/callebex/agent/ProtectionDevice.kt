/*
 * Snapshot of one protected device's reported state: heartbeat timing, DNS and tunnel checks,
 * attestation, tamper findings, setup states and warnings, with nullable fields letting individual
 * readings be absent.
 */
package com.callebex.agent

data class ProtectionDevice(
    val deviceId: String,
    val label: String,
    val platform: String,
    val tier: String,
    val status: String,
    val lastHeartbeatAt: String?,
    val heartbeatReceivedAt: String?,
    val lastDnsServer: String?,
    val expectedDnsServer: String?,
    val dnsMatchesFilter: Boolean?,
    val lastTunnelUp: Boolean?,
    val lastBattery: Int?,
    val attestationStatus: String,
    val canaryVerdict: String,
    val latestTamperFlags: List<String>,
    val latestProxyPackages: List<String>,
    val appVersion: String?,
    val os: String?,
    val setupStates: Map<String, String>,
    val warnings: List<ProtectionWarning>,
)
