/*
 * Holds the handlers that react to service events after startup: a new tool state, a sign-in
 * result, a settings change, and the window being shown or the program ending. Each implements a
 * suspend function type over its event value and makes its follow-up calls in a fixed order. Only
 * the sign-in and settings handlers catch failures and log them. The others let exceptions reach
 * the caller.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.AbstractStateHolder
import com.jetbrains.toolbox.AppContext
import com.jetbrains.toolbox.AppDirectoryManager
import com.jetbrains.toolbox.BaseInstaller
import com.jetbrains.toolbox.DiskUsageTracker
import com.jetbrains.toolbox.EventSink
import com.jetbrains.toolbox.UiApi
import com.jetbrains.toolbox.ItemInstaller
import com.jetbrains.toolbox.Notifier
import com.jetbrains.toolbox.PairUpdater
import com.jetbrains.toolbox.SelfStateHelper
import com.jetbrains.toolbox.SettingsStore
import com.jetbrains.toolbox.ToolRepository
import com.jetbrains.toolbox.UpdateReason
import com.jetbrains.toolbox.model.ToolboxSettings
import org.tinylog.kotlin.Logger

// The handlers startFromCommandLine subscribes to the services' events.

/** A new tool list: the project sources and the disk usage follow it (the project list follows its sources). */
internal class StateUpdateHandler(
    private val registries: List<AbstractStateHolder>,
    private val eventSink: EventSink,
    private val pairUpdater: PairUpdater,
    private val diskUsageTracker: DiskUsageTracker,
) : suspend (UpdateReason) -> Unit {
    override suspend fun invoke(reason: UpdateReason) {
        // The state is read once, so every registry and the disk usage tracker see the same model.
        // The reason argument does not change what is done.
        val model = eventSink.state()
        registries.forEach { it.updateModel(model) }
        // Runs after all registries are updated. An exception in one registry skips the remaining
        // registries and this size update.
        diskUsageTracker.updateSizes(model.items())
    }
}

/** The result of a sign-in: told to the user; once signed in, the window is shown and the catalogue loaded again. */
internal class EventPump(
    private val notifier: Notifier,
    private val installer: UiApi,
    private val toolRepository: ToolRepository,
) : suspend (Pair<Boolean, String>) -> Unit {
    /**
     * The pair carries whether sign-in succeeded, then the text to show.
     */
    override suspend fun invoke(status: Pair<Boolean, String>) {
        val (signedIn, message) = status
        // A failed sign-in only reports the message as an error; the window is not shown and the
        // catalogue is not reloaded.
        if (!signedIn) {
            notifier.notifyError(message)
            return
        }
        notifier.notify(message)
        installer.install()
        // A refresh failure is logged and does not undo the notification or the install call.
        try {
            toolRepository.refresh()
        } catch (t: Throwable) {
            Logger.warn(t)
        }
    }
}

/**
 * The settings changed: a new tools directory moves the tools there and the OS integration follows it; another
 * account lists the tools it may see.
 */
internal class AuthStateWatcher(
    private val handler: BaseInstaller,
    private val settingsStore: SettingsStore,
    private val selfStateHelper: SelfStateHelper,
    private val appDirectoryManager: AppDirectoryManager,
    private val appContext: AppContext,
    private val itemInstaller: ItemInstaller,
) : suspend (Pair<ToolboxSettings, ToolboxSettings>) -> Unit {
    /**
     * The pair holds the settings before the change, then the settings after it.
     */
    override suspend fun invoke(change: Pair<ToolboxSettings, ToolboxSettings>) {
        val (old, new) = change
        try {
            // Relocation runs before applySettings, and both run only when the install directory
            // changed.
            if (old.installDirectory != new.installDirectory) {
                appDirectoryManager.relocateAppDirectory(settingsStore, appContext)
                handler.applySettings(settingsStore)
            }
            // Any change of account requests an update marked as a user request.
            if (old.account != new.account) itemInstaller.requestUpdate(UpdateReason.USER_REQUEST)
            // For example, runAtLogin going from false to true calls setStartupEnabled(true); an
            // unchanged value makes no call.
            if (old.general.runAtLogin != new.general.runAtLogin) handler.setStartupEnabled(new.general.runAtLogin)
            // Sent on every change, with the new settings first. An exception in an earlier step
            // is caught below and skips this call.
            selfStateHelper.sendSettingsChange(new, old)
        } catch (t: Throwable) {
            Logger.warn(t)
        }
    }
}

/** The window is shown (true) or the program ends (false): a shown window has the statistics sample the session. */
internal class GuiPlatformHandler(private val selfStateHelper: SelfStateHelper) : suspend (Boolean) -> Unit {
    override suspend fun invoke(shown: Boolean) {
        // A false value does nothing here.
        if (shown) selfStateHelper.sendSession()
    }
}
