/*
 * Lists the usage statistics groups as two enums whose ids are their constant names, and keeps a
 * bounded, thread-safe history of samples.
 */
package com.jetbrains.toolbox

/** The usage statistics groups of counter events; each is announced when a session starts. */
enum class AnalyticsGroups {
    PERFORMANCE_GROUP, TOOL_ACTION_GROUP, EXTENSION_USAGE_GROUP;

    /**
     * The id is the constant's name, so renaming a constant changes the id that is reported.
     */
    val id: String get() = name

    fun groupId(): String = id
}

/** The usage statistics groups of state events; each is announced when a session starts. */
enum class ProjectEntryGroup {
    OS_DETAILS_GROUP, SETTINGS_GROUP, COMMON_STATES_GROUP;

    val id: String get() = name
}

typealias AnalyticsEvents = ProjectEntryGroup

/** The last samples of a measure, at most [capacity] of them, oldest first. */
class RingHistory<T>(private val capacity: Int = 200) {
    private val samples = ArrayDeque<T>()

    @Synchronized
    fun add(value: T) {
        // When the history is full, the oldest sample is dropped first; with capacity 200, the
        // 201st add evicts the first sample.
        if (samples.size == capacity) samples.removeFirst()
        samples.addLast(value)
    }

    @Synchronized
    fun values(): List<T> = samples.toList()
}
