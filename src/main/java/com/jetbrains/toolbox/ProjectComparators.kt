/*
 * Compares tool items so that the later timestamp comes first; items with equal timestamps are
 * ordered by name, ascending. A negative result puts left first.
 */
package com.jetbrains.toolbox

/** The order of the project list: the most recently opened project first, projects opened at the same time by path. */
object ProjectComparators {
    fun compareEntriesNormally(left: ToolItem, right: ToolItem): Int {
        val byTime = right.timestamp.compareTo(left.timestamp)
        return if (byTime != 0) byTime else left.name.compareTo(right.name)
    }
}
