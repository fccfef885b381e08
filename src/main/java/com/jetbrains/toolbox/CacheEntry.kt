/*
 * Pairs tool items with their timestamp as one cached value.
 */
package com.jetbrains.toolbox

data class CacheEntry(val items: List<ToolItem>, val timestamp: Long)
