/*
 * Base for settings stores: the ...For methods map a ToolInstallation to its channel state, and
 * updateSettings chains load, change and save.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationInfo

abstract class SettingsRepository {

    abstract fun loadSettings(channel: ToolInstallState): ApplicationInfo?

    fun loadSettingsFor(item: ToolInstallation): ApplicationInfo? {
        return loadSettings(item.channel)
    }

    abstract suspend fun saveSettings(item: ToolInstallState, settings: ApplicationInfo?)

    suspend fun saveSettingsFor(item: ToolInstallation, settings: ApplicationInfo?) {
        saveSettings(item.channel, settings)
    }

    /**
     * A null load result becomes a fresh ApplicationInfo, so the change is applied on top of
     * defaults and then saved.
     */
    suspend fun updateSettings(channel: ToolInstallState, update: (ApplicationInfo) -> Unit) {
        val settings = loadSettings(channel) ?: ApplicationInfo()
        update(settings)
        saveSettings(channel, settings)
    }
}
