package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The registry of locally installed tools: the builds in the tools directory and the installs found
 * elsewhere on disk, listed again on [reload]. Each channel directory keeps one channel state.
 */
class AppContext(
    private val appDirectoryManager: AppDirectoryManager,
    private val itemSource: ItemSource,
    settingsStore: SettingsStore,
    settingsRepository: FileSettingsRepository,
    serviceClient: ServiceClient,
    statistics: StatisticsReporter,
) : BuildLocator {
    private val channels = ConcurrentHashMap<File, ToolInstallState>()

    @Volatile
    var items: List<ToolInstallation> = emptyList()
        private set

    fun installations(): List<ToolInstallation> = items

    fun reload() {
        items = appDirectoryManager.listLocalApps(this) + itemSource.listItems(this)
    }

    override fun locate(channelDir: File, appType: String, channelId: String, detected: Boolean): ToolInstallState =
        channels.computeIfAbsent(channelDir, ChannelFactory(detected, channelDir, appType, channelId))
}

/** The registry under the name ApplicationInstaller uses. */
typealias ItemSource2 = AppContext
