/*
 * Callback that inserts one history entry, built from the source's name and channelName, into
 * ToolboxSettings at the captured index.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

class ApplyIndexedSource(
    private val source: ToolInstallation,
    private val index: Int
) : (ToolboxSettings) -> Unit {
    override fun invoke(settings: ToolboxSettings) {
        settings.insertHistoryEntry(
            source.name, source.channelName,
            index
        )
    }
}
