package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

open class ItemCache {
    private val lock = ReentrantLock()
    private val entries = HashMap<String, CacheEntry>()

    fun contains(@Suppress("SameParameterValue") key: String): Boolean {
        lock.withLock {
            return entries.containsKey(key)
        }
    }

    open fun put(key: String, value: CacheEntry) {
        lock.withLock {
            entries[key] = value
        }
    }

    open fun getItems(key: String): List<ToolItem> {
        lock.withLock {
            val entry = entries[key]
            // each item gets its own copy of the list, so callers never share the cached one
            return entry?.items?.map { it.copy(openItems = it.openItems.toMutableList()) } ?: emptyList()
        }
    }

    /**
     * returns the timestamp stored for the key, or the earliest possible time if there is no entry
     */
    fun getTimestamp(key: String): Long {
        lock.withLock {
            val entry = entries[key]
            return entry?.timestamp ?: Long.MIN_VALUE
        }
    }
}
