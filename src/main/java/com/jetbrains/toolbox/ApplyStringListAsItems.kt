/*
 * Callback that wraps the captured names in NameEntry items and hands them to ApplicationInfo in
 * reverse of the order they were built.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationInfo
import com.jetbrains.toolbox.model.FeedSelection
import com.jetbrains.toolbox.model.NameEntry

import kotlin.coroutines.Continuation

class ApplyStringListAsItems(
    private val itemInstaller: ItemInstaller,
    private val scope: Continuation<Any?>,
    private val sink: FeedSelection,
    private val names: List<String>
) : (ApplicationInfo) -> Unit {
    override fun invoke(applicationInfo: ApplicationInfo) {
        val items = ArrayList<NameEntry>()
        val debugMode = AppSettings.isDebugMode
        for (name in names) {
            items.add(NameEntry(name))
            if (debugMode == null) break
        }
        // reversed() returns a new list and leaves items as built; names built as a, b, c reach
        // setItems as c, b, a.
        applicationInfo.setItems(items.reversed())
    }
}
