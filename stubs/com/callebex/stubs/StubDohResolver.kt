/*
 * Stand-in for the DNS filter's DNS-over-HTTPS resolver (outside code that cannot be had here). A
 * small HTTP server on loopback that takes RFC 8484 POSTs of `application/dns-message` at
 * /dns-query and answers them from a block list it owns: a blocked name (or any name under it) gets
 * the unspecified address (0.0.0.0 for A, :: for AAAA), any other name gets a loopback address; there
 * is no real upstream. It records every canary name (a name under [CANARY_ZONE]) it answered, so a
 * test can see the filter answered the canary. Point the app at it with the system property
 * `callebex.dohUrl` (DohClient.URL_PROPERTY) set to [url]. Names from [listed] (the API server's
 * personal blacklists and approved adult domains) are blocked too.
 */
package com.callebex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class StubDohResolver(private val listed: () -> Set<String> = { emptySet() }) : AutoCloseable {
    private val blocked = HashSet(DEFAULT_BLOCK_LIST)
    private val canaries = mutableListOf<String>()
    private var server: HttpServer? = null

    val url: String get() = "http://127.0.0.1:${server!!.address.port}/dns-query"

    /** Canary names answered so far, in order. */
    val canaryNames: List<String> get() = synchronized(this) { canaries.toList() }

    fun start(port: Int = 0): StubDohResolver {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/dns-query") { exchange -> handle(exchange) }
        http.start()
        server = http
        return this
    }

    override fun close() {
        server?.stop(0)
        server = null
    }

    /** Adds [domain] (and every name under it) to the block list, e.g. from a personal blacklist. */
    fun block(domain: String) = synchronized(this) { blocked += domain.trim().trimEnd('.').lowercase() }

    fun unblock(domain: String) = synchronized(this) { blocked -= domain.trim().trimEnd('.').lowercase() }

    fun isBlocked(name: String): Boolean = synchronized(this) {
        val n = name.trimEnd('.').lowercase()
        (blocked + listed()).any { n == it || n.endsWith(".$it") }
    }

    private fun handle(exchange: HttpExchange) {
        val type = exchange.requestHeaders.getFirst("Content-Type")
        val (code, body) = when {
            exchange.requestMethod != "POST" -> 405 to ByteArray(0)
            type != DNS_MESSAGE -> 415 to ByteArray(0)
            else -> answer(exchange.requestBody.readBytes())?.let { 200 to it } ?: (400 to ByteArray(0))
        }
        exchange.responseHeaders.add("Content-Type", DNS_MESSAGE)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /**
     * The answer to one query (RFC 1035 4.1): the header and first question echoed with QR, RA and
     * RCODE 0, and one record (name by pointer to offset 12, TTL 60) for A or AAAA; null when the
     * query does not parse.
     */
    private fun answer(q: ByteArray): ByteArray? {
        if (q.size < 12 || q[2].toInt() and 0x80 != 0 || u16(q, 4) < 1) return null
        val labels = mutableListOf<String>()
        var i = 12
        while (true) {
            val len = q.getOrNull(i)?.toInt()?.and(0xff) ?: return null
            if (len == 0) break
            if (len > 63 || i + 1 + len > q.size) return null
            labels += String(q, i + 1, len, Charsets.ISO_8859_1)
            i += len + 1
        }
        if (i + 5 > q.size) return null
        val name = labels.joinToString(".")
        val qtype = u16(q, i + 1)
        val end = i + 5
        val block = isBlocked(name)
        synchronized(this) { if (name.lowercase().endsWith(".$CANARY_ZONE")) canaries += name }
        val rdata = when (qtype) {
            1 -> if (block) ByteArray(4) else InetAddress.getByName("127.0.0.1").address
            28 -> if (block) ByteArray(16) else InetAddress.getByName("::1").address
            else -> null
        }
        val out = q.copyOf(end + if (rdata != null) 12 + rdata.size else 0)
        out[2] = (0x80 or (q[2].toInt() and 0x79)).toByte()
        out[3] = 0x80.toByte()
        out.fill(0, 4, 12)
        out[5] = 1
        if (rdata != null) {
            out[7] = 1
            byteArrayOf(0xc0.toByte(), 12, 0, qtype.toByte(), 0, 1, 0, 0, 0, 60, 0, rdata.size.toByte())
                .copyInto(out, end)
            rdata.copyInto(out, end + 12)
        }
        return out
    }

    private fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xff) shl 8) or (b[at + 1].toInt() and 0xff)

    companion object {
        const val DNS_MESSAGE = "application/dns-message"

        /** Canary names are issued under this zone. */
        const val CANARY_ZONE = "canary.dnsfilter.example"

        /** What the filter blocks from the start: its self-test name and an adult-content example. */
        val DEFAULT_BLOCK_LIST = setOf("blocktest.dnsfilter.example", "adult.example")
    }
}
