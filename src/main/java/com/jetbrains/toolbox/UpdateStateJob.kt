/*
 * Settings-change callback that refreshes the update manager's state on every old/new settings
 * pair, without comparing the two.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

internal class UpdateStateJob(private val manager: UpdateManager) : suspend (Pair<out ToolboxSettings, out ToolboxSettings>) -> Unit {
    override suspend fun invoke(change: Pair<out ToolboxSettings, out ToolboxSettings>) {
        manager.refreshState()
    }
}
