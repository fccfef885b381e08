package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

internal class StatisticsChangeHandler(private val this_reporter: StatisticsReporter, private val settingsListener: SettingsStore) : suspend (Pair<out ToolboxSettings, out ToolboxSettings>) -> Unit {
    // Forwards the current telemetry opt-in to the storage whenever it flips between the old and new settings.
    override suspend fun invoke(change: Pair<out ToolboxSettings, out ToolboxSettings>) {
        if (change.first.telemetry.enabled != change.second.telemetry.enabled) {
            val enabled = settingsListener.getSettings().telemetry.enabled
            this_reporter.storage.setEnabled(enabled)
        }
    }
}
