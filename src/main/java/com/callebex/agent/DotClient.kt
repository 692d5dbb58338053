package com.callebex.agent

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Minimal DNS-over-TLS upstream client.
 *
 * Sends a raw DNS query to [host]:[port], verifies the peer hostname via
 * [HttpsURLConnection.getDefaultHostnameVerifier], and caches the response
 * in [cache] keyed by (qname, qtype).
 *
 * Failure mode: when the upstream is unreachable, return the most recently
 * cached response for the same (qname, qtype), or null if there is no
 * cached entry.
 *
 * # Wire format
 * Every DNS message is framed with a two-byte length prefix:
 *   - write: 2-byte BE length + raw DNS query bytes
 *   - read: 2-byte BE length + raw DNS response bytes
 *
 * # Thread safety
 * Stateless apart from the cache + timeouts. Safe to call concurrently.
 */
class DotClient(
    private val host: String = "dns.resolver.example",
    private val port: Int = 853,
    private val cache: DotCache = DotCache(clock = { System.currentTimeMillis() }),
    private val connectTimeoutMs: Int = 4000,
    private val readTimeoutMs: Int = 4000,
) {

    // ─── public surface ───────────────────────────────────────────────────

    /**
     * Forwards [rawDnsQuery] to the upstream and returns the response bytes.
     * Returns null if upstream is unreachable AND no cached entry exists.
     *
     * On success the response is also cached under (qname, qtype) of
     * [rawDnsQuery] for fallback use on subsequent failures.
     */
    fun query(rawDnsQuery: ByteArray): ByteArray? {
        // Parse the query only to compute the cache key; unparseable queries
        // are still forwarded.
        val parsed = DnsPacket.parseQuery(rawDnsQuery)

        // Unparseable queries still go upstream but are never cached, so they get no fallback.
        val upstream = queryUpstream(rawDnsQuery)
        if (upstream != null) {
            // Cache by (qname, qtype) if we could parse — otherwise just return.
            if (parsed != null) {
                cache.put(parsed.qname, parsed.qtype, upstream)
            }
            return upstream
        }

        // Upstream failed — return cached entry if any.
        if (parsed != null) {
            // Fallback still respects the cache TTL: with the default 5 minutes, an older entry
            // yields null.
            // The cached answer is given this query's ID, as a DNS answer must carry it.
            return cache.get(parsed.qname, parsed.qtype)?.also { rawDnsQuery.copyInto(it, 0, 0, 2) }
        }
        return null
    }

    /**
     * One-shot connectivity probe. Returns true iff the upstream answered a
     * DNS-over-TLS round-trip for an A record of [host].
     */
    fun probe(): Boolean {
        // The probe bypasses the cache, so a cached answer cannot make an unreachable upstream
        // look reachable.
        val q = DnsPacket.buildQuery(id = 0x4156, qname = host, qtype = 1)
        return queryUpstream(q) != null
    }

    // ─── upstream round-trip ──────────────────────────────────────────────

    /**
     * One DNS-over-TLS round-trip: open TLS to upstream, write the 2-byte-
     * length-prefixed query, read the 2-byte-length-prefixed response.
     *
     * Returns null on any of:
     *   - TLS handshake failure
     *   - hostname verification failure
     *   - I/O timeout
     *   - malformed length prefixes
     */
    private fun queryUpstream(rawDnsQuery: ByteArray): ByteArray? {
        return try {
            // The outer try turns a failure while obtaining the factory or socket into null.
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            val sock = factory.createSocket() as SSLSocket
            try {
                // Set before connect, so the handshake and every read are bounded, not just the
                // response read.
                sock.soTimeout = readTimeoutMs
                // Enable hostname verification on the socket so the cert
                // subject SAN must match the upstream host.
                val params = sock.sslParameters
                // With "HTTPS" identification the handshake itself rejects a certificate that does
                // not match host; that throws and ends as null.
                params.endpointIdentificationAlgorithm = "HTTPS"
                sock.sslParameters = params
                sock.connect(InetSocketAddress(host, port), connectTimeoutMs)
                sock.startHandshake()

                // Confirm the negotiated peer matches the expected hostname.
                val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
                if (!verifier.verify(host, sock.session)) {
                    try { sock.close() } catch (_: Exception) {}
                    return null
                }

                val out = DataOutputStream(sock.outputStream)
                val inp = DataInputStream(sock.inputStream)

                // Write: 2-byte BE length + raw query.
                out.writeShort(rawDnsQuery.size)
                out.write(rawDnsQuery)
                out.flush()

                // Read: 2-byte BE length + raw response.
                val respLen = inp.readUnsignedShort()
                // A zero length is treated as failure rather than returned as an empty response.
                if (respLen <= 0 || respLen > 65535) {
                    try { sock.close() } catch (_: Exception) {}
                    return null
                }
                val resp = ByteArray(respLen)
                // A stream that ends early throws EOFException, which the catch below turns into
                // null.
                inp.readFully(resp)

                try { sock.close() } catch (_: Exception) {}
                resp
            } catch (_: Exception) {
                try { sock.close() } catch (_: Exception) {}
                null
            } catch (e: Throwable) {
                try { sock.close() } catch (_: Exception) {}
                throw e
            }
        } catch (_: Exception) {
            null
        }
    }
}
