package com.callebex.agent

/** A name the DNS filter must always block; the filter self-test asks for it. */
internal const val FILTER_SELF_TEST_DOMAIN = "blocktest.dnsfilter.example"

/**
 * The filter self-test behind [GuidedSetupCtaKind.RunFilterSelfTest]: asks the filter for
 * [FILTER_SELF_TEST_DOMAIN]. Blocked when it answers NXDOMAIN or only the unspecified address
 * 0.0.0.0, Allowed when it answers any other address, Inconclusive when there is no usable answer.
 * Does network I/O: call it off the main thread.
 */
internal fun runFilterSelfTest(transport: DohTransport = DohClient()): DnsCheckState {
    val answer = transport.resolve(DnsPacket.buildQuery(id = 0, qname = FILTER_SELF_TEST_DOMAIN, qtype = 1))
        ?.let(DnsPacket::parseAnswer) ?: return DnsCheckState.Inconclusive
    return when {
        answer.rcode == 3 -> DnsCheckState.Blocked
        answer.rcode != 0 || answer.addresses.isEmpty() -> DnsCheckState.Inconclusive
        answer.addresses.all { address -> address.all { it == 0.toByte() } } -> DnsCheckState.Blocked
        else -> DnsCheckState.Allowed
    }
}
