/*
 * Holds the one-time startup work and the callbacks handed out during the start. Each class
 * implements a Kotlin function type, so it can be passed wherever such a lambda is expected and
 * invoked like one. Failures in account loading, catalogue loading and tray creation are logged as
 * warnings and do not stop the start. The other steps let exceptions reach their caller.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.AppContext
import com.jetbrains.toolbox.CommandLineOptions
import com.jetbrains.toolbox.UiApi
import com.jetbrains.toolbox.ItemInstaller
import com.jetbrains.toolbox.LicenseStore
import com.jetbrains.toolbox.PathRegistry
import com.jetbrains.toolbox.SelfApi
import com.jetbrains.toolbox.ServiceClient
import com.jetbrains.toolbox.SettingsStore
import com.jetbrains.toolbox.ToolRepository
import com.jetbrains.toolbox.UpdateReason
import com.jetbrains.toolbox.model.Item
import com.jetbrains.toolbox.model.FeedItem
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

// The tasks startFromCommandLine starts once, and the blocks it runs.

/** The accounts are read from the keychain, then the signed-in account's profile is fetched. */
internal class ServiceClientStartup(private val serviceClient: ServiceClient) : suspend () -> Unit {
    /**
     * reloadAccounts runs before refreshState; if it throws, refreshState is skipped. The failure
     * is logged as a warning and nothing is rethrown.
     */
    override suspend fun invoke() {
        try {
            serviceClient.reloadAccounts()
            serviceClient.refreshState()
        } catch (t: Throwable) {
            Logger.warn(t)
        }
    }
}

/**
 * The first work after the start: the licence state is stored, and the first tool list built from the bundled
 * catalogue and the local tools (listed on the first update), before the feeds are asked.
 */
internal class SettingsInitializer(
    private val toolRepository: ToolRepository,
    private val appContext: AppContext,
    private val itemInstaller: ItemInstaller,
    private val settingsStore: SettingsStore,
    private val licenseStore: LicenseStore,
) : suspend () -> Unit {
    /**
     * saveAsync sits outside the try, so its exception ends invoke. A failed load is only logged,
     * and requestUpdate still runs afterwards.
     */
    override suspend fun invoke() {
        licenseStore.saveAsync()
        try {
            toolRepository.load()
        } catch (t: Throwable) {
            Logger.warn(t)
        }
        itemInstaller.requestUpdate(UpdateReason.LOCAL_FEED_UPDATED)
    }
}

/** Whether the scheduled update checks may run: not over a metered connection (Windows tells). */
internal object EventChannelTick : () -> Boolean {
    /**
     * Asks PathRegistry on every call rather than caching the answer, so the result follows the
     * current connection.
     */
    override fun invoke(): Boolean = PathRegistry.hasUnrestrictedConnection()
}

/** Each entry of the command line goes to the URL handling, which leaves what is no URL of the program. */
internal class EndpointPaths(private val commandLine: CommandLineOptions, private val api: SelfApi) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Entries are handled one at a time, in order. An exception from one entry ends the loop
        // and skips the later entries.
        for (entry in commandLine.entries) api.handleUrl(entry)
    }
}

/** The last channel of a tool failed: the window is shown, where the tool list tells of it. */
internal class UiDispatchCallback(private val installer: UiApi) : suspend (FeedItem, Item) -> Unit {
    /**
     * Every failure leads to the same install call, whatever item and record are passed.
     */
    override suspend fun invoke(item: FeedItem, record: Item) = installer.install()
}

/** The tray icon could not be made: that is logged, and the window shown, as no icon will show it. */
internal class TrayFailureHandler(private val ex: Throwable, private val uiApi: UiApi) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The warning is logged before install, so it is recorded even if install throws.
        Logger.warn(ex)
        uiApi.install()
    }
}
