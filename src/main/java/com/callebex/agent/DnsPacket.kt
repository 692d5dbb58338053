package com.callebex.agent

/**
 * The few DNS (RFC 1035), IPv4 (RFC 791) and UDP (RFC 768) wire formats the DNS filter reads
 * and writes. Parsers return null for malformed input; builders throw on values the format
 * cannot carry.
 */
object DnsPacket {
    /** The first question of a DNS query; the name keeps its case and has no trailing dot. */
    data class Query(val qname: String, val qtype: Int)

    /** RCODE of a DNS answer and the IPv4 addresses of its A records (4 bytes each). */
    class Answer(val rcode: Int, val addresses: List<ByteArray>)

    /** One UDP datagram taken out of an IPv4 packet; addresses are 4 bytes each. */
    class Udp(val srcIp: ByteArray, val dstIp: ByteArray, val srcPort: Int, val dstPort: Int, val payload: ByteArray)

    private const val HEADER = 12
    private const val IP_HEADER = 20
    private const val UDP_HEADER = 8
    private const val UDP = 17

    /** Name and type of the first question, or null if the message is too short or the name malformed. */
    fun parseQuery(msg: ByteArray): Query? {
        val end = questionEnd(msg) ?: return null
        val labels = mutableListOf<String>()
        var i = HEADER
        while (msg[i].toInt() != 0) {
            val len = msg[i].toInt()
            labels += String(msg, i + 1, len, Charsets.ISO_8859_1)
            i += len + 1
        }
        return Query(labels.joinToString("."), u16(msg, end - 4))
    }

    /**
     * A SERVFAIL (RCODE 2) answer to [query]: same ID, opcode and RD bit, QR and RA set, the
     * first question echoed when it parses, no records.
     */
    fun buildServfail(query: ByteArray): ByteArray {
        val end = questionEnd(query)
        val out = ByteArray(end ?: HEADER)
        query.copyInto(out, 0, 0, minOf(query.size, end ?: 2))
        val flags = if (query.size >= 4) u16(query, 2) else 0
        put16(out, 2, 0x8000 or (flags and 0x7900) or 0x0080 or 2)
        put16(out, 4, if (end != null) 1 else 0)
        out.fill(0, 6, HEADER)
        return out
    }

    /** A recursive query (RD set, class IN) for [qname] and [qtype] with the given [id]. */
    fun buildQuery(id: Int, qname: String, qtype: Int): ByteArray {
        val labels = qname.trimEnd('.').split('.').filter { it.isNotEmpty() }
            .map { it.toByteArray(Charsets.ISO_8859_1) }
        require(labels.all { it.size <= 63 }) { "A DNS label is longer than 63 bytes." }
        val nameLen = labels.sumOf { it.size + 1 } + 1
        require(nameLen <= 255) { "A DNS name is longer than 255 bytes." }
        val out = ByteArray(HEADER + nameLen + 4)
        put16(out, 0, id)
        put16(out, 2, 0x0100)
        put16(out, 4, 1)
        var i = HEADER
        for (label in labels) {
            out[i] = label.size.toByte()
            label.copyInto(out, i + 1)
            i += label.size + 1
        }
        put16(out, i + 1, qtype)
        put16(out, i + 3, 1)
        return out
    }

    /** RCODE and A-record addresses of a DNS response, or null if it is not a response or is truncated. */
    fun parseAnswer(msg: ByteArray): Answer? {
        if (msg.size < HEADER || msg[2].toInt() and 0x80 == 0) return null
        var i = HEADER
        repeat(u16(msg, 4)) { i = (skipName(msg, i) ?: return null) + 4 }
        val addresses = mutableListOf<ByteArray>()
        repeat(u16(msg, 6)) {
            i = skipName(msg, i) ?: return null
            // TYPE, CLASS, TTL and RDLENGTH precede the data.
            if (i + 10 > msg.size) return null
            val rdLen = u16(msg, i + 8)
            if (i + 10 + rdLen > msg.size) return null
            if (u16(msg, i) == 1 && u16(msg, i + 2) == 1 && rdLen == 4) addresses += msg.copyOfRange(i + 10, i + 14)
            i += 10 + rdLen
        }
        if (i > msg.size) return null
        return Answer(msg[3].toInt() and 0x0f, addresses)
    }

    /** The protocol number of the IPv4 packet in the first [n] bytes of [packet], or -1 if it is not IPv4. */
    fun ipProtocol(packet: ByteArray, n: Int): Int =
        if (n < IP_HEADER || packet[0].toInt() and 0xf0 != 0x40) -1 else packet[9].toInt() and 0xff

    /** The UDP datagram in an unfragmented IPv4 packet, or null if the packet is anything else or truncated. */
    fun parseUdp(packet: ByteArray, n: Int): Udp? {
        if (ipProtocol(packet, n) != UDP) return null
        val ihl = (packet[0].toInt() and 0x0f) * 4
        val total = u16(packet, 2)
        // More-fragments set or a non-zero offset means the UDP header may not be here.
        if (u16(packet, 6) and 0x3fff != 0) return null
        if (ihl < IP_HEADER || total > n || total < ihl + UDP_HEADER) return null
        val udpLen = u16(packet, ihl + 4)
        if (udpLen < UDP_HEADER || ihl + udpLen > total) return null
        return Udp(
            srcIp = packet.copyOfRange(12, 16),
            dstIp = packet.copyOfRange(16, 20),
            srcPort = u16(packet, ihl),
            dstPort = u16(packet, ihl + 2),
            payload = packet.copyOfRange(ihl + UDP_HEADER, ihl + udpLen),
        )
    }

    /** An IPv4 packet (no options, TTL 64) carrying [payload] in UDP from [srcIp]:[srcPort] to [dstIp]:[dstPort]. */
    fun buildUdpIpv4(srcIp: ByteArray, dstIp: ByteArray, srcPort: Int, dstPort: Int, payload: ByteArray): ByteArray {
        require(srcIp.size == 4 && dstIp.size == 4) { "An IPv4 address has 4 bytes." }
        val udpLen = UDP_HEADER + payload.size
        val total = IP_HEADER + udpLen
        require(total <= 0xffff) { "The DNS answer is too large for one IPv4 packet." }
        val out = ByteArray(total)
        out[0] = 0x45
        put16(out, 2, total)
        out[8] = 64
        out[9] = UDP.toByte()
        srcIp.copyInto(out, 12)
        dstIp.copyInto(out, 16)
        put16(out, 10, onesSum(out, 0, IP_HEADER, 0).inv() and 0xffff)
        put16(out, 20, srcPort)
        put16(out, 22, dstPort)
        put16(out, 24, udpLen)
        payload.copyInto(out, IP_HEADER + UDP_HEADER)
        // The pseudo-header is source, destination, protocol and UDP length; 0 is sent as 0xffff.
        val sum = onesSum(out, IP_HEADER, total, onesSum(out, 12, 20, UDP + udpLen))
        put16(out, 26, (sum.inv() and 0xffff).takeIf { it != 0 } ?: 0xffff)
        return out
    }

    /** Offset just past the first question (name, type, class), or null if it does not fit. */
    private fun questionEnd(msg: ByteArray): Int? {
        if (msg.size < HEADER || u16(msg, 4) < 1) return null
        var i = HEADER
        while (true) {
            if (i >= msg.size) return null
            val len = msg[i].toInt() and 0xff
            if (len == 0) break
            // Top bits set mean a compression pointer or reserved label type: not valid here.
            if (len > 63) return null
            i += len + 1
        }
        if (i - HEADER + 1 > 255 || i + 5 > msg.size) return null
        return i + 5
    }

    /** Offset just past the name at [from] (labels, ending in a zero byte or a compression pointer), or null. */
    private fun skipName(msg: ByteArray, from: Int): Int? {
        var i = from
        while (i < msg.size) {
            val len = msg[i].toInt() and 0xff
            when {
                len == 0 -> return i + 1
                len and 0xc0 == 0xc0 -> return (i + 2).takeIf { it <= msg.size }
                len > 63 -> return null
                else -> i += len + 1
            }
        }
        return null
    }

    private fun u16(b: ByteArray, at: Int): Int = ((b[at].toInt() and 0xff) shl 8) or (b[at + 1].toInt() and 0xff)

    private fun put16(b: ByteArray, at: Int, v: Int) {
        b[at] = (v ushr 8).toByte()
        b[at + 1] = v.toByte()
    }

    /** Folded 16-bit ones' complement sum of b[from, to), added to [start]; an odd last byte is padded. */
    private fun onesSum(b: ByteArray, from: Int, to: Int, start: Int): Int {
        var sum = start
        var i = from
        while (i + 1 < to) { sum += u16(b, i); i += 2 }
        if (i < to) sum += (b[i].toInt() and 0xff) shl 8
        while (sum ushr 16 != 0) sum = (sum and 0xffff) + (sum ushr 16)
        return sum
    }
}
