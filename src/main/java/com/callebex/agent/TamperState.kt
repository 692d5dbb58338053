package com.callebex.agent

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory registry of currently-active tamper flags. Flags are set with
 * [add], cleared with [remove], and read back in sorted order via [snapshot].
 */
object TamperState {
    /**
     * A concurrent key set lets any thread add or remove flags, and duplicate flags collapse.
     */
    private val flags = ConcurrentHashMap.newKeySet<String>()

    fun add(flag: String) {
        flags.add(flag)
    }

    fun remove(flag: String) {
        flags.remove(flag)
    }

    /**
     * Returns a sorted copy, so callers never see later changes.
     */
    fun snapshot(): List<String> = flags.sorted()
}
