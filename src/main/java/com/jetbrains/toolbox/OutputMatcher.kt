/*
 * As a (String) -> Unit it fits any line callback, and the caller reads the shared BooleanRef once
 * output ends.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref

/** Takes the output lines of a command and marks [matched] once a line mentions one of the [expected] texts. */
class OutputMatcher(private val matched: Ref.BooleanRef, private val expected: List<String>) : (String) -> Unit {
    override fun invoke(line: String) {
        if (expected.any { line.contains(it) }) matched.element = true
    }
}
