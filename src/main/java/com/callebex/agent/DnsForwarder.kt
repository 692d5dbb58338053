package com.callebex.agent

import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The local-DNS forward path. One call per captured UDP/53 query:
 *   1. Park the packet on a bounded worker pool so the caller never blocks
 *      on an upstream roundtrip.
 *   2. Resolve: upstream → ONE retry after [retryBackoffMs] → last-known-good
 *      cache → SERVFAIL.
 *   3. Wrap the response in a UDP/IPv4 packet back to the querier.
 *   4. Write it back through the caller-supplied [writer] under [writeLock].
 *      The lifecycle flip and the write share one critical section so status
 *      changes and writes stay in the same order.
 *
 * Depends only on [DohTransport] + [DotCache]; the caller supplies the
 * write, the status callbacks, and the log sink.
 */
class DnsForwarder(
    private val transport: DohTransport,
    private val cache: DotCache,
    poolSize: Int = DEFAULT_POOL_SIZE,
    queueCapacity: Int = DEFAULT_QUEUE_CAPACITY,
    private val retryBackoffMs: Long = DEFAULT_RETRY_BACKOFF_MS,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Write one outgoing packet. Always invoked under [writeLock]. */
    private val writer: (ByteArray) -> Unit,
    /** The lifecycle callbacks also run under the write lock (see class doc). */
    private val onUp: () -> Unit,
    private val onDown: () -> Unit,
    private val log: (String, Throwable?) -> Unit = defaultLog,
) {
    private val threadId = AtomicInteger(0)
    // A fixed pool with a bounded queue. With the defaults, 8 queries run and 64 wait, so the 73rd
    // concurrent query is rejected and dropped.
    private val pool = ThreadPoolExecutor(
        poolSize,
        poolSize,
        0,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(queueCapacity),
        ThreadFactory { r -> Thread(r, "anchor-fwd-${threadId.incrementAndGet()}").apply { isDaemon = true } },
    )
    private val writeLock = Object()

    /** Hand off one captured DNS query. Returns immediately. */
    fun submit(rawDnsQuery: ByteArray, srcIp: ByteArray, dstIp: ByteArray, srcPort: Int, dstPort: Int) {
        try {
            // execute also rejects after shutdown(), which lands in the same drop path.
            pool.execute { forward(rawDnsQuery, srcIp, dstIp, srcPort, dstPort) }
        } catch (e: RejectedExecutionException) {
            // Forwarder saturated or shutting down — drop; the browser's own
            // retry machinery compensates for a dropped UDP query.
            log("forward queue full; dropping DNS query (browser will retry)", e)
        }
    }

    private fun forward(rawDnsQuery: ByteArray, srcIp: ByteArray, dstIp: ByteArray, srcPort: Int, dstPort: Int) {
        val started = clock()
        try {
            // query is null when rawDnsQuery cannot be parsed. That query is still sent upstream,
            // but it is neither cached nor answered from cache.
            val query = DnsPacket.parseQuery(rawDnsQuery)
            // Resolve with one retry.
            val upstream = transport.resolve(rawDnsQuery)
                ?: run {
                    try {
                        // The backoff holds a worker thread, so slow upstreams shrink the pool's
                        // throughput. With the defaults, each failed first try costs 80 ms.
                        Thread.sleep(retryBackoffMs)
                    } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                        // Interruption, as from shutdownNow, drops the query without a reply. The
                        // interrupt flag is restored for the pool.
                        return
                    }
                    transport.resolve(rawDnsQuery)
                }
            val response: ByteArray
            val flip: (() -> Unit)?
            if (upstream != null) {
                // Only upstream answers are cached, keyed by name and type.
                if (query != null) cache.put(query.qname, query.qtype, upstream)
                response = upstream
                flip = onUp
            } else {
                // Last-known-good: the last cached answer for this name.
                // Answer with this query's ID, not that of the query that filled the cache.
                val lastKnownGood = if (query != null) cache.get(query.qname, query.qtype)?.also { rawDnsQuery.copyInto(it, 0, 0, 2) } else null
                if (lastKnownGood != null) {
                    response = lastKnownGood
                    // A cache hit leaves the up/down status unchanged.
                    flip = null // serving cache — upstream is currently down
                } else {
                    response = DnsPacket.buildServfail(rawDnsQuery)
                    flip = onDown
                }
            }
            val packet = DnsPacket.buildUdpIpv4(srcIp, dstIp, srcPort, dstPort, response)
            // The status flip and the write share the lock, so the status order always matches the
            // write order across workers.
            synchronized(writeLock) {
                flip?.invoke()
                writer(packet)
            }
        } catch (e: Exception) {
            // A dropped answer is a browser-visible DNS failure; log it.
            log("DNS forward failed after ${clock() - started}ms", e)
        }
    }

    /** Tear down worker threads. In-flight forwards may still write. */
    fun shutdown() {
        try {
            // shutdownNow interrupts workers and discards queued queries. A forward that is
            // already past its backoff can still write.
            pool.shutdownNow()
        } catch (_: Exception) {
        }
    }

    companion object {
        const val DEFAULT_POOL_SIZE = 8
        const val DEFAULT_QUEUE_CAPACITY = 64
        const val DEFAULT_RETRY_BACKOFF_MS = 80L
        private const val TAG = "DnsForwarder"
        private val defaultLog: (String, Throwable?) -> Unit = { msg, e -> Log.w(TAG, msg, e) }
    }
}
