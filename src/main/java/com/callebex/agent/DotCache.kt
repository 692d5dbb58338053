package com.callebex.agent

/**
 * TTL-bounded DNS response cache keyed by (qname + qtype).
 *
 * Used by [DotClient] to keep the most recently received response per
 * unique query. Expiry is driven by the constructor [clock], so tests can
 * control time by passing their own clock (e.g. `{ 0L }`).
 *
 * Capacity is bounded; when an insert pushes the map past [maxEntries] the
 * least recently used entries are evicted.
 *
 * Thread safety: every public method is `@Synchronized` on `this`.
 */
class DotCache(
    private val ttlMs: Long = 5 * 60_000L,
    private val maxEntries: Int = 1024,
    private val clock: () -> Long,
) {

    /**
     * expiresAt is an absolute clock reading fixed at insert; get() never extends it.
     */
    private class Entry(val response: ByteArray, val expiresAt: Long)

    // accessOrder=true so iteration order = LRU. put() removes the first
    // entry until size <= maxEntries.
    private val map = LinkedHashMap<String, Entry>(16, 0.75f, true)

    @Synchronized
    fun put(qname: String, qtype: Int, response: ByteArray) {
        val key = key(qname, qtype)
        // Deep-copy the response so callers can't mutate the cache.
        val copy = response.clone()
        // Re-putting a key replaces the entry and restarts its TTL, so each successful upstream
        // answer refreshes the fallback window.
        map[key] = Entry(copy, clock() + ttlMs)
        while (map.size > maxEntries) {
            // With access order the first entry is the least recently read or written, so get()
            // hits also count as use.
            val iterator = map.entries.iterator()
            if (iterator.hasNext()) {
                iterator.next()
                iterator.remove()
            } else {
                break
            }
        }
    }

    @Synchronized
    fun get(qname: String, qtype: Int): ByteArray? {
        val key = key(qname, qtype)
        val entry = map[key] ?: return null
        // A reading equal to expiresAt already counts as expired. Expiry is checked only here, so
        // a stale entry otherwise stays until size eviction removes it.
        if (clock() >= entry.expiresAt) {
            map.remove(key)
            return null
        }
        // Defensive copy on the way out, too.
        return entry.response.clone()
    }

    /**
     * For example, ("Example.COM", 1) gives "example.com|1".
     */
    private fun key(qname: String, qtype: Int): String {
        // Lowercase: DNS names are case-insensitive.
        return "${qname.lowercase()}|$qtype"
    }
}
