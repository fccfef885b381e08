/*
 * Accepts window items whose name equals expectedName exactly, compared case-sensitively with
 * Kotlin structural equality.
 */
package com.jetbrains.toolbox

import java.util.function.Predicate

internal class NamePredicate<T> constructor(
    private val selfApi: SelfApi,
    private val expectedName: String,
    private val owner: SessionInfo
) : Predicate<WindowItem> {

    override fun test(item: WindowItem): Boolean {
        return item.name == expectedName
    }
}
