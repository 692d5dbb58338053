package com.callebex.agent

/**
 * Resolves a heartbeat canary name through the DNS filter, so the filter's server sees that this
 * phone's DNS goes through it. A filter that does not answer is a failure for [CanaryDispatcher].
 */
internal class DohCanaryResolver(
    private val transport: DohTransport = DohClient(),
) : CanaryResolver {
    override fun resolve(name: String) {
        // RFC 8484 asks DoH clients to send ID 0.
        transport.resolve(DnsPacket.buildQuery(id = 0, qname = name, qtype = 1))
            ?: throw IllegalStateException("The DNS filter did not answer the canary lookup.")
    }
}
