/*
 * Slots map to values in a concurrent map so that leases can be released from any thread.
 */
package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap

/** Numbered slots handed out as leases ([ResourceLease]); releasing a lease frees its slot. */
class LeasePool<T> {
    /**
     * Keyed by slot number.
     */
    private val leased = ConcurrentHashMap<Int, T>()

    /**
     * Releasing a slot that isn't leased, or releasing twice, leaves the map unchanged.
     */
    fun release(slot: Int) {
        leased.remove(slot)
    }
}
