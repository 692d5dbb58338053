/*
 * Checks the DNS filtering path on the JVM against a stub DoH filter that each test instance
 * starts and that is closed after each test. ShadowTunBuilder makes VpnService.Builder hand back a
 * temporary file as the tunnel. AnchorVpnService reads a raw IPv4/UDP query from that file and
 * appends its reply, whose addresses, ports and checksums are then verified. Other tests drive
 * DnsForwarder and DotClient directly to show cached answers being served when the upstream is
 * gone. They also feed corrupted packets to the DnsPacket parsers and run the filter self-test and
 * canary resolver against the stub's block list.
 */
package com.callebex.agent

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.callebex.stubs.StubDohResolver
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The host's part of VpnService.Builder: the JVM lacks the libcore call that parses the addresses and
 * the package service that checks the app (both are taken as given), and a file stands in for the TUN.
 */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject lateinit var builder: VpnService.Builder
    /**
     * Each configuration call does nothing and returns the builder, so the service's chained
     * builder calls keep working.
     */
    @Implementation fun addAddress(address: String, prefixLength: Int) = builder
    @Implementation fun addRoute(address: String, prefixLength: Int) = builder
    @Implementation fun addDnsServer(address: String) = builder
    @Implementation fun addDisallowedApplication(packageName: String) = builder
    /**
     * The tunnel file is opened read-write. With tun left null, establish answers null, as it does
     * without VPN consent.
     */
    @Implementation fun establish(): ParcelFileDescriptor? =
        tun?.let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_WRITE) }

    /**
     * This is shared across tests, so each test that starts the VPN service sets it first.
     */
    companion object { var tun: File? = null }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class DnsFilterTest {
    /**
     * Closing the filter partway through a test is how the tests take the upstream away.
     */
    private val filter = startFilter()
    /**
     * The phone and resolver addresses only need to differ, so the reply's swapped source and
     * destination can be told apart.
     */
    private val phone = byteArrayOf(127, 0, 0, 2)
    private val resolver = byteArrayOf(127, 0, 0, 53)
    private val loopback = InetAddress.getLoopbackAddress().address

    @After fun tearDown() = filter.close()

    /**
     * Addresses become byte lists because lists compare by content, while arrays compare by
     * identity.
     */
    private fun addresses(payload: ByteArray) = DnsPacket.parseAnswer(payload)!!.addresses.map { it.toList() }

    /** Folded ones' complement sum; a correct checksum makes the sum over its range 0xffff. */
    private fun sum(b: ByteArray, from: Int, to: Int, start: Int = 0): Int {
        // Adds big-endian 16-bit words and pads an odd last byte with a zero low byte. It begins
        // from start so that a pseudo-header sum can be chained in. For bytes 0xff 0xff 0x00 0x02
        // the total 0x10001 folds to 0x0002.
        var s = start
        for (i in from until to step 2) s += ((b[i].toInt() and 0xff) shl 8) + (if (i + 1 < to) b[i + 1].toInt() and 0xff else 0)
        // Carries are folded back in until the sum fits in 16 bits.
        while (s > 0xffff) s = (s and 0xffff) + (s ushr 16)
        return s
    }

    @Test fun vpnServiceAnswersUdp53ThroughTheFilter() {
        // Builds a type 1 (A) query with id 7, wrapped in IPv4/UDP from the phone's port 40000 to
        // port 53. It becomes the tunnel file's initial contents.
        val query = DnsPacket.buildUdpIpv4(phone, resolver, 40000, 53, DnsPacket.buildQuery(7, "example.org", 1))
        val tun = File.createTempFile("tun", null).apply { writeBytes(query); deleteOnExit() }
        ShadowTunBuilder.tun = tun
        val service = Robolectric.buildService(AnchorVpnService::class.java).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 10_000
        // The service appends its reply after the query, so the file growing past the query's size
        // means a reply was written. The loop gives up after 10 s.
        while (tun.length() <= query.size && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val packet = tun.readBytes().copyOfRange(query.size, tun.length().toInt())
        val reply = DnsPacket.parseUdp(packet, packet.size)!!
        // The reply swaps ports and addresses, and the stub filter answers with the loopback
        // address.
        assertEquals(listOf(53, 40000), listOf(reply.srcPort, reply.dstPort))
        assertArrayEquals(resolver, reply.srcIp)
        assertArrayEquals(phone, reply.dstIp)
        assertEquals(listOf(loopback.toList()), addresses(reply.payload))
        // The 20-byte IPv4 header must checksum to 0xffff.
        assertEquals(0xffff, sum(packet, 0, 20))
        // This is the UDP checksum with its pseudo-header. The inner call sums the source and
        // destination addresses (bytes 12 to 20), starting from protocol 17 plus the UDP length,
        // and then the UDP header and payload are added. For a 60-byte packet the start is 17 + 40
        // = 57.
        assertEquals(0xffff, sum(packet, 20, packet.size, sum(packet, 12, 20, 17 + packet.size - 20)))
        // While it runs, the service reports the tunnel up with the filter's DNS address, and
        // destroy must clear both.
        assertTrue(AnchorVpnService.tunnelUp)
        assertEquals(AnchorVpnService.FILTER_DNS_IP, AnchorVpnService.dnsServer)
        service.destroy()
        assertFalse(AnchorVpnService.tunnelUp)
        assertNull(AnchorVpnService.dnsServer)
    }

    @Test fun vpnServiceWithoutATunnelLeavesTheForeground() {
        // Without VPN consent establish answers null: nothing filters, so no "filter active" notification stays.
        ShadowTunBuilder.tun = null
        val service = Robolectric.buildService(AnchorVpnService::class.java).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 10_000
        while (!shadowOf(service.get()).isForegroundStopped && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertFalse(AnchorVpnService.tunnelUp)
        service.destroy()
    }

    @Test fun forwarderServesTheCacheWhileTheFilterIsDownThenServfail() {
        val written = LinkedBlockingQueue<ByteArray>()
        val states = mutableListOf<String>()
        // The cache clock is fixed at 0 so no entry ages, and a zero retry backoff lets failures
        // show at once. Written packets and up/down transitions are recorded for the assertions.
        val forwarder = DnsForwarder(
            DohClient(filter.url), DotCache(clock = { 0L }), retryBackoffMs = 0,
            writer = { written += it }, onUp = { states += "up" }, onDown = { states += "down" }, log = { _, _ -> },
        )
        // Submits a query and waits up to 10 s for the UDP packet the forwarder writes, then
        // returns its DNS payload. A timeout makes the !! fail the test.
        fun ask(id: Int, name: String): ByteArray {
            forwarder.submit(DnsPacket.buildQuery(id, name, 1), resolver, phone, 53, 40000)
            val packet = written.poll(10, TimeUnit.SECONDS)!!
            return DnsPacket.parseUdp(packet, packet.size)!!.payload
        }
        assertEquals(listOf(loopback.toList()), addresses(ask(1, "example.org")))
        filter.close()
        // With the upstream closed, a differently cased name still hits the cache, and the reply
        // carries the new id 2 in its first two bytes.
        val cached = ask(2, "Example.ORG")
        assertEquals(listOf(0, 2), listOf(cached[0].toInt(), cached[1].toInt()))
        assertEquals(listOf(loopback.toList()), addresses(cached))
        // An uncached name with no upstream yields SERVFAIL (rcode 2).
        val failed = DnsPacket.parseAnswer(ask(3, "other.org"))!!
        assertEquals(2, failed.rcode)
        // Exactly one up transition followed by one down transition is expected.
        assertEquals(listOf("up", "down"), states)
        forwarder.shutdown()
    }

    @Test fun dotClientQueriesALoopbackTlsPeerThenFallsBackToItsCache() {
        val keys = File.createTempFile("peer", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // keytool writes an EC key and a self-signed certificate naming localhost as a DNS SAN
        // into a PKCS12 file. The same store then serves as both the key store and the trust
        // store.
        ProcessBuilder(keytool, "-genkeypair", "-alias", "peer", "-keyalg", "EC", "-dname", "CN=localhost",
            "-ext", "san=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.path,
            "-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor()
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "secret".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "secret".toCharArray()) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
        // The peer speaks RFC 7858 (2-byte length, message) and asks the stub filter for the answer.
        val peer = tls.serverSocketFactory.createServerSocket(0, 5, InetAddress.getByName("localhost"))
        // Each connection reads one length-prefixed query, resolves it through the stub filter
        // over DoH and writes back the length-prefixed answer. runCatching keeps the loop alive
        // across failed connections, and the loop ends once the socket is closed.
        val server = thread(isDaemon = true) {
            while (!peer.isClosed) runCatching { peer.accept().use { s ->
                val input = DataInputStream(s.getInputStream())
                val answer = DohClient(filter.url).resolve(ByteArray(input.readUnsignedShort()).also(input::readFully))!!
                DataOutputStream(s.getOutputStream()).apply { writeShort(answer.size); write(answer); flush() }
            } }
        }
        // The phone's trust store and hostname check (Android checks the certificate's names).
        val savedContext = SSLContext.getDefault()
        // The JVM-wide default context and verifier are replaced with the test's own and restored
        // in finally, so later tests see the originals.
        val savedVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        SSLContext.setDefault(tls)
        // Each SAN entry is a pair of type and value, and the host passes only if some value
        // equals it exactly.
        HttpsURLConnection.setDefaultHostnameVerifier { host, session ->
            (session.peerCertificates[0] as X509Certificate).subjectAlternativeNames.any { it[1] == host }
        }
        try {
            // The fixed-clock cache lets the client answer later from what it stored.
            val client = DotClient(host = "localhost", port = peer.localPort, cache = DotCache(clock = { 0L }))
            assertTrue(client.probe())
            assertEquals(listOf(loopback.toList()), addresses(client.query(DnsPacket.buildQuery(5, "example.org", 1))!!))
            // The certificate names only localhost, so a client connecting by IP literal is
            // expected to get null.
            assertNull(DotClient(host = "127.0.0.1", port = peer.localPort).query(DnsPacket.buildQuery(5, "example.org", 1)))
            filter.block("example.org")
            // Blocking the parent domain also blocks its subdomain, which is answered with an
            // all-zero IPv4 address.
            assertEquals(listOf(listOf<Byte>(0, 0, 0, 0)), addresses(client.query(DnsPacket.buildQuery(5, "www.example.org", 1))!!))
            // A blocked accept can still take a connection until its thread has left it.
            peer.close()
            server.join(5_000)
            // With the peer gone the probe fails, yet example.org still comes from the cache with
            // the new id 6, while an uncached name gives null.
            assertFalse(client.probe())
            val cached = client.query(DnsPacket.buildQuery(6, "example.org", 1))!!
            assertEquals(listOf(0, 6, loopback.toList()), listOf(cached[0].toInt(), cached[1].toInt()) + addresses(cached))
            assertNull(client.query(DnsPacket.buildQuery(7, "other.org", 1)))
        } finally {
            SSLContext.setDefault(savedContext)
            HttpsURLConnection.setDefaultHostnameVerifier(savedVerifier)
        }
    }

    @Test fun malformedPacketsParseToNull() {
        // Query id 9 for a.example with type 28 (AAAA) serves as the template for the corrupted
        // copies.
        val q = DnsPacket.buildQuery(9, "a.example", 28)
        assertEquals(DnsPacket.Query("a.example", 28), DnsPacket.parseQuery(q))
        fun bad(at: Int, v: Int) = q.copyOf().also { it[at] = v.toByte() }
        // Too short, cut inside the question, a compression pointer, a label running past the end, no question.
        for (m in listOf(ByteArray(5), q.copyOf(q.size - 1), bad(12, 0xc0), bad(12, 40), bad(5, 0))) {
            assertNull(DnsPacket.parseQuery(m))
        }
        // SERVFAIL keeps the id and question and sets rcode 2. From input shorter than a header it
        // still yields a bare 12-byte header.
        val servfail = DnsPacket.buildServfail(q)
        assertEquals(DnsPacket.parseQuery(q), DnsPacket.parseQuery(servfail))
        assertEquals(listOf(0, 9, 2), listOf(servfail[0].toInt(), servfail[1].toInt(), DnsPacket.parseAnswer(servfail)!!.rcode))
        assertEquals(12, DnsPacket.buildServfail(ByteArray(3)).size)
        // A query is refused as an answer, a reply cut by two bytes is refused, and setting byte 7
        // claims an answer record that is not there.
        assertNull(DnsPacket.parseAnswer(q))
        assertNull(DnsPacket.parseAnswer(servfail.copyOf(servfail.size - 2)))
        assertNull(DnsPacket.parseAnswer(servfail.copyOf().also { it[7] = 1 }))
        val udp = DnsPacket.buildUdpIpv4(phone, resolver, 40000, 53, q)
        fun badUdp(at: Int, v: Int) = udp.copyOf().also { it[at] = v.toByte() }
        // ipProtocol needs at least a 20-byte header and version 4, and 0x60 makes the first byte
        // announce version 6.
        assertEquals(-1, DnsPacket.ipProtocol(udp, 19))
        assertEquals(-1, DnsPacket.ipProtocol(badUdp(0, 0x60), udp.size))
        // Cut short, a fragment, a UDP length beyond the packet, TCP.
        for ((p, n) in listOf(udp to udp.size - 1, badUdp(6, 0x20) to udp.size, badUdp(24, 0xff) to udp.size, badUdp(9, 6) to udp.size)) {
            assertNull(DnsPacket.parseUdp(p, n))
        }
    }

    @Test fun selfTestAndCanaryAskTheFilter() {
        // The stub blocks the self-test domain until it is unblocked below, so the first check
        // reports Blocked.
        assertEquals(DnsCheckState.Blocked, runFilterSelfTest())
        // Setting byte 3 to 0x83 gives the recursion-available bit with rcode 3 (NXDOMAIN), which
        // also counts as Blocked, while a plain SERVFAIL is Inconclusive.
        assertEquals(DnsCheckState.Blocked, runFilterSelfTest { DnsPacket.buildServfail(it).also { a -> a[3] = 0x83.toByte() } })
        assertEquals(DnsCheckState.Inconclusive, runFilterSelfTest { DnsPacket.buildServfail(it) })
        filter.unblock(FILTER_SELF_TEST_DOMAIN)
        assertEquals(DnsCheckState.Allowed, runFilterSelfTest())
        // The canary lookup must reach the stub, which records the exact name asked.
        DohCanaryResolver().resolve("n1.${StubDohResolver.CANARY_ZONE}")
        assertEquals(listOf("n1.${StubDohResolver.CANARY_ZONE}"), filter.canaryNames)
        // Once the filter is closed the self-test cannot decide, and the canary resolver throws.
        filter.close()
        assertEquals(DnsCheckState.Inconclusive, runFilterSelfTest())
        assertThrows(IllegalStateException::class.java) { DohCanaryResolver().resolve("n2.${StubDohResolver.CANARY_ZONE}") }
    }
}
