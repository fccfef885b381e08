/*
 * Callback that rewrites one named history list in a ToolboxSettings. It clears the list called
 * name, then appends the captured channel entries in list order, each stored with its first and
 * second parts and the flag true.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationChannel
import com.jetbrains.toolbox.model.ToolboxSettings

import kotlin.coroutines.Continuation

class ApplyEntriesToSink(
    private val itemInstaller: ItemInstaller,
    private val scope: Continuation<Any?>,
    private val name: String,
    private val entries: List<ApplicationChannel>
) : (ToolboxSettings) -> Unit {
    override fun invoke(settings: ToolboxSettings) {
        val debugMode = AppSettings.isDebugMode
        // Clearing before adding means the list holds only the entries written here, not the ones
        // from before.
        settings.clearHistoryList(name)
        for (c in entries) {
            settings.addHistoryEntry(c.first, c.second, true, name)
            if (debugMode == null) break
        }
    }
}
