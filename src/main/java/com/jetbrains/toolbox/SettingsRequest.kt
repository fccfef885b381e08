/*
 * Declares the serializable settings payload exchanged with the UI, the metadata it carries, and
 * the interface that supplies the current ToolboxSettings. Two fields use SerialName, so their
 * JSON keys differ from the property names; every other key is the property name.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ExperimentalSettings
import com.jetbrains.toolbox.model.FlagSettings
import com.jetbrains.toolbox.model.GeneralSettings
import com.jetbrains.toolbox.model.ItemList
import com.jetbrains.toolbox.model.NetworkSettings
import com.jetbrains.toolbox.model.ProxyConfig
import com.jetbrains.toolbox.model.ShellScriptSettings
import com.jetbrains.toolbox.model.ToolboxSettings
import com.jetbrains.toolbox.model.ToolsSettings
import com.jetbrains.toolbox.model.UpdateSettings
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The settings snapshot the UI shows, and the change it sends back: SettingsStore merges its keys over the settings
 * file's, so each field carries the key of the ToolboxSettings field it stands for.
 */
@Serializable
data class SettingsRequest(
    val general: GeneralSettings,
    val checkForUpdates: Boolean,
    val installDirectory: String?,
    @SerialName("channel_rollback_max_history") val rollbackMaxHistory: Int,
    val proxy: ProxyConfig,
    @SerialName("shell_scripts") val shellScripts: ShellScriptSettings,
    val notifications: UpdateSettings,
    val tools: ToolsSettings,
    val networkSettings: NetworkSettings,
    val experimental: ExperimentalSettings,
    val telemetry: FlagSettings,
    val accounts: ItemList,
    val meta: RequestMeta
)

/** Paths the UI shows beside the settings: the tools directory and the default shell-scripts directory. */
@Serializable
data class RequestMeta(val customToolsDirectory: String, val betaChannel: String)

/** Gives the current settings. */
interface SettingsProvider {
    /**
     * Called on every read; nothing here caches the result.
     */
    fun getSettings(): ToolboxSettings

    /**
     * Defaults to getSettings(), so an implementation that only overrides getSettings returns the
     * same object from both.
     */
    fun payload(): ToolboxSettings = getSettings()
}
