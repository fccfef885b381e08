/*
 * Tests an ApplicationChannel for exact, case-sensitive equality on both first and second; invoke
 * simply delegates to matches.
 */
package com.jetbrains.toolbox.model

internal class PairMatcher(private val expectedFirst: String, private val expectedSecond: String) : (ApplicationChannel) -> Boolean {
    override fun invoke(app: ApplicationChannel): Boolean = matches(app)

    fun matches(o: ApplicationChannel): Boolean {
        return o.first == expectedFirst && o.second == expectedSecond
    }
}
