/*
 * Keeps the list of installed tools and one state per channel directory, and installs builds into
 * channels. reload replaces the list with the tools directory's installs followed by those
 * itemSource lists, then sends the new list to subscribers of changes. Channel states are created
 * only through locate, which createChannel also uses, so one directory always maps to one state
 * object. updateChannel runs PatchInstaller for a build and then records the install through
 * appDirectoryManager.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The registry of locally installed tools: the builds in the tools directory and the installs found
 * elsewhere on disk, listed again on [reload]. Each channel directory keeps one channel state. It installs
 * a build into a channel of the tools directory and gives the launcher of an installed tool.
 */
class AppContext(
    private val appDirectoryManager: AppDirectoryManager,
    private val itemSource: ItemSource,
    private val settingsStore: SettingsStore,
    private val settingsRepository: FileSettingsRepository,
    private val serviceClient: ServiceClient,
    statistics: StatisticsReporter,
) : BuildLocator {
    /**
     * computeIfAbsent keeps a single state per directory, even under concurrent lookups.
     */
    private val channels = ConcurrentHashMap<File, ToolInstallState>()
    private val changes = EventChannel<List<ToolInstallation>>()

    /**
     * Volatile, so readers on other threads see each list that reload publishes.
     */
    @Volatile
    var items: List<ToolInstallation> = emptyList()
        private set

    fun installations(): List<ToolInstallation> = items

    /** The lists of local installations, each time they were listed again. */
    fun changes(): EventStream<List<ToolInstallation>> = changes

    fun reload() {
        items = appDirectoryManager.listLocalApps(this) + itemSource.listItems(this)
        // The list is sent after items is set, so a subscriber calling installations() sees the
        // same list.
        changes.send(items)
    }

    override fun locate(channelDir: File, appType: String, channelId: String, detected: Boolean): ToolInstallState =
        channels.computeIfAbsent(channelDir, ChannelFactory(detected, channelDir, appType, channelId))

    /** A channel to install [item] into: [installPath] when given, else the item's channel in the tools directory. */
    fun createChannel(item: FeedItem, installPath: String?): ToolInstallState {
        // Null and empty paths both fall back to the tools directory.
        val channelDir = if (installPath.isNullOrEmpty()) {
            appDirectoryManager.resolveChannelDir(item.applicationType(), item.id)
        } else {
            File(installPath)
        }
        // The channel id is the directory's last name component, and detected is false.
        return locate(channelDir, item.applicationType(), channelDir.name, false)
    }

    /**
     * Installs the build [item] gives into its directory in [channel], through [patches] when given, else its full
     * package; [steps] see the install. The build's description is written beside it, and read back as the
     * installation.
     */
    suspend fun updateChannel(
        item: () -> FeedItem,
        channel: ToolInstallState,
        progress: ProgressReporter,
        steps: List<PipelineStepHandler>,
        patches: GraphNode? = null,
    ): Result<ToolInstallation> = runCatching {
        val build = item()
        // The install directory is the channel directory joined with the build's build value.
        val installDir = FileUtils.resolveFile(channel.file, build.build)
        val description = ToolInstallation.factory.getUninstaller(installDir.path)
        val result = PatchInstaller(build, patches, installDir, description, progress, settingsStore, serviceClient, steps)
            .persistState()
        // When the install reports FAILED, ErrorReporter.fail gets its message; any exception
        // thrown in this block ends up in the returned Result.
        if (result.status() == InstallStatus.FAILED) ErrorReporter.fail(result.message)
        appDirectoryManager.installItem(channel, installDir, build)
    }

    /** The launcher of [entry], while its install directory is on disk. */
    fun findLauncher(entry: ToolInstallation): AppLauncher? =
        if (File(entry.installPath).exists()) AppLauncher(entry, settingsRepository) else null
}
