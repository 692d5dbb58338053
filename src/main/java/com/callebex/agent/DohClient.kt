package com.callebex.agent

import java.net.HttpURLConnection
import java.net.URL

/**
 * DNS over HTTPS (RFC 8484): each query is POSTed as `application/dns-message` to [url] and the
 * body of a 2xx answer is the DNS answer. Any failure gives null. Without a [url] it uses the
 * host's [URL_PROPERTY] system property if set (as a test points it at a local filter), else
 * [AnchorVpnService.DOH_URL].
 */
class DohClient(
    private val url: String = System.getProperty(URL_PROPERTY) ?: AnchorVpnService.DOH_URL,
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) : DohTransport {

    override fun resolve(query: ByteArray): ByteArray? = try {
        val connection = openConnection(URL(url)).apply {
            requestMethod = "POST"
            connectTimeout = 4_000
            readTimeout = 4_000
            doOutput = true
            setRequestProperty("Content-Type", DNS_MESSAGE)
            setRequestProperty("Accept", DNS_MESSAGE)
        }
        connection.outputStream.use { it.write(query) }
        if (connection.responseCode in 200..299) {
            connection.inputStream.use { it.readBytes() }.takeIf { it.isNotEmpty() }
        } else {
            null
        }
    } catch (_: Exception) {
        null
    }

    /** True iff the filter answered an A query for its own host. */
    fun probe(): Boolean = resolve(DnsPacket.buildQuery(id = 0, qname = URL(url).host, qtype = 1)) != null

    companion object {
        const val DNS_MESSAGE = "application/dns-message"
        const val URL_PROPERTY = "callebex.dohUrl"
    }
}
