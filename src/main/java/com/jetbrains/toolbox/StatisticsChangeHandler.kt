package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

internal class StatisticsChangeHandler(private val reporter: StatisticsReporter, private val settingsStore: SettingsStore) : suspend (Pair<out ToolboxSettings, out ToolboxSettings>) -> Unit {
    // Forwards the current telemetry opt-in to the storage whenever it flips between the old and new settings.
    override suspend fun invoke(change: Pair<out ToolboxSettings, out ToolboxSettings>) {
        if (change.first.telemetry.enabled != change.second.telemetry.enabled) {
            val enabled = settingsStore.getSettings().telemetry.enabled
            reporter.storage.setEnabled(enabled)
        }
    }
}
