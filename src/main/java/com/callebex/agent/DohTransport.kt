package com.callebex.agent

/** One DNS round trip to the filter: raw query in, raw answer out, or null when it did not answer. */
fun interface DohTransport {
    fun resolve(query: ByteArray): ByteArray?
}
