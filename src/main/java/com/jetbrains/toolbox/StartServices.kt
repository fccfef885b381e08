/*
 * Declares an alias for UpdateScheduler, a holder for the services that install work needs, and a
 * class that wires settings events to tool resynchronization and script writing.
 */
package com.jetbrains.toolbox

/** The update scheduler under the name startFromCommandLine gives it. */
typealias EventChannelRunner = UpdateScheduler

/** What the install and update work of ItemInstaller stands on: the settings, the history, local tools and account. */
class Scheduler(
    val settingsStore: SettingsStore,
    val settingsRepository: FileSettingsRepository,
    val historyProvider: HistoryProvider,
    val appContext: AppContext,
    val serviceClient: ServiceClient,
)

/**
 * Keeps the tools' start scripts and the tool list in step with the settings: when a channel's settings are saved the
 * list is built again and the channel's scripts written anew; when the script settings change, every tool's are.
 */
class InstallerStateSync(
    private val eventSink: EventSink,
    private val itemCacheWriter: ItemCacheWriter,
    settingsRepository: FileSettingsRepository,
    settingsStore: SettingsStore,
    private val itemInstaller: ItemInstaller,
) {
    init {
        // Runs after each channel's settings are saved: the tool list is synchronized first, and
        // only then are that channel's tool files rewritten.
        settingsRepository.channels.subscribe { channel ->
            itemInstaller.synchronize(false)
            writeScripts { it.channel == channel }
        }
        // Only a change in shellScripts triggers a rewrite, and then the files of every tool are
        // rewritten.
        settingsStore.changes().subscribe { (old, new) ->
            if (old.shellScripts != new.shellScripts) writeScripts { true }
        }
    }

    /**
     * Works on the items of the current state, across all groups.
     */
    private fun writeScripts(filter: (ToolInstallation) -> Boolean) =
        eventSink.state().items().flatMap { it.getItems() }.filter(filter).forEach { itemCacheWriter.writeItemFiles(it) }
}
