/*
 * Manages the installed tools. synchronize rebuilds the published ItemModel from the local
 * installations, the filtered catalogue and each channel's history. Every install, update,
 * rollback, downgrade, skip and uninstall ends by rebuilding that model and sending
 * LOCAL_FEED_UPDATED on the event channel. Installs and updates both go through runInstall, which
 * drives appContext.updateChannel with the updater and the pipeline steps, then notifies the
 * steps, the action controller and the statistics. Pipeline steps are always reached through
 * forEachListener, so a step that throws is logged and the others still run.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedSelection
import com.jetbrains.toolbox.model.LocalEntry
import com.jetbrains.toolbox.model.ProjectEntry
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.SettingsModel
import java.io.File
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

/**
 * The tool manager: keeps the model of the installed tools' channels (in [eventSink]) in step with the local
 * installations and the catalogue, and installs, updates, rolls back, skips and uninstalls tools. Each change of the
 * model is announced on [events] with its reason.
 */
class ItemInstaller(
    private val serviceClient: ServiceClient,
    private val scheduler: Scheduler,
    private val filter: ItemFilter,
    private val appContext: AppContext,
    private val toolRepository: ToolRepository,
    private val pairUpdater: PairUpdater,
    private val eventSink: EventSink,
    private val notifier: Notifier,
    private val taskRunner: TaskRunner,
    private val taskManager: TaskManager,
    val settingsRepository: FileSettingsRepository,
    private val settingsStore: SettingsStore,
    private val licenseStore: LicenseStore,
    private val updateManager: UpdateManager,
    private val updater: PipelineStepHandler,
    private val steps: List<PipelineStepHandler>,
    private val actionController: ItemActionController,
    val actions: List<ItemAction>,
    private val selfStateHelper: StatisticsReporter,
) : ItemHandler {
    /**
     * Each reason is sent after the model has been rebuilt, so a listener that reads
     * currentItemState on an event sees the new model.
     */
    private val events = EventChannel<UpdateReason>()

    /**
     * Volatile because checkPendingWork may read the flag on another thread than the one running
     * synchronize.
     */
    @Volatile
    private var loaded = false

    fun events(): EventStream<UpdateReason> = events

    fun getReasonUpdates(): EventStream<UpdateReason> = events

    suspend fun emitUpdateState(reason: UpdateReason) = events.send(reason)

    /**
     * Several of these accessors are alternative names for the same collaborators; reporter and
     * statistics both return selfStateHelper.
     */
    val reporter: StatisticsReporter get() = selfStateHelper
    val statistics: StatisticsReporter get() = selfStateHelper
    val messageService: Notifier get() = notifier
    val errorNotifier: Notifier get() = notifier
    val channelStore: PairUpdater get() = pairUpdater
    val telemetry get() = settingsStore.getSettings().telemetry
    val resultFlow: EventSink get() = eventSink
    val currentItemState: ItemModel get() = eventSink.state()
    /**
     * Both summarySource and launchers return this instance.
     */
    val summarySource: ItemInstaller get() = this
    val launchers: ItemInstaller get() = this

    /** The numbers the UI and the statistics report after a refresh. */
    fun current(): UpdateSummary {
        // Each local installation becomes a LocalEntry; isExternal comes from whether the
        // installation was detected rather than installed here.
        val locals = appContext.installations().map {
            LocalEntry(
                LocalEntry.Installation(File(it.installPath)),
                LocalEntry.Details(LocalEntry.Ide(it.item.build, it.version)),
                LocalEntry.Product(it.item.productCode(), it.version),
                isExternal = it.isDetected,
            )
        }
        // Projects report only whether each one is enabled.
        val projects = pairUpdater.projects.map { ProjectEntry(ProjectEntry.Project(it.enabled)) }
        // The update count is countItems narrowed to Int. For example, three channels where
        // canResolve is true give 3.
        return UpdateSummary(countItems().toInt(), locals, projects)
    }

    /** The number of channels with an update to offer. */
    fun countItems(): Long = eventSink.state().items().count { it.canResolve() }.toLong()

    /** Whether the local tools are not known yet, so a link can't be resolved. */
    fun checkPendingWork(): Boolean = !loaded

    /**
     * Each call returns a new AppLauncher tied to the settings repository.
     */
    fun forInstallation(installation: ToolInstallation) = AppLauncher(installation, settingsRepository)

    /** Runs [block] with each step of the install pipeline. */
    suspend fun forEachListener(block: suspend (PipelineStepHandler) -> Unit) {
        // The updater always comes first, followed by the steps in list order.
        for (step in listOf(updater) + steps) {
            try {
                block(step)
            } catch (t: Throwable) {
                Logger.error(t, step.displayName + ": " + t.message)
            }
        }
    }

    /** Refreshes the catalogue (on a user or scheduled request), then the model, and announces [reason]. */
    suspend fun requestUpdate(reason: UpdateReason) {
        // Only user and scheduled requests refresh the catalogue; other reasons just rebuild the
        // model from what is already held.
        if (reason == UpdateReason.USER_REQUEST || reason == UpdateReason.SCHEDULED_UPDATE) {
            try {
                // The refresh is forced only when the user asked for it.
                toolRepository.refresh(reason == UpdateReason.USER_REQUEST)
            } catch (t: Throwable) {
                // A failed refresh doesn't stop the model rebuild. Only a user request turns the
                // failure into a visible error.
                Logger.warn(t, t.message ?: "")
                if (reason == UpdateReason.USER_REQUEST) notifier.notifyError(t.message ?: "")
            }
        }
        // The local installations are listed again only on the first call, because reload is false
        // here.
        synchronize(false)
        events.send(reason)
        // The continuation runs after listeners have seen the event.
        ApplicationUpdateContinuation(this).invokeSuspend(reason)
    }

    /** Builds the model again from the local installations (listed again if [reload]) and the catalogue. */
    suspend fun synchronize(reload: Boolean) {
        // The first call always lists the installations, even when reload is false, because loaded
        // is still false.
        if (reload || !loaded) appContext.reload()
        // Both catalogue tools and installations pass through the filter, so excluded products and
        // types never enter the model.
        val tools = filter.filterProducts(toolRepository.getTools())
        val installations = filter.filterItems(appContext.installations())
        // Patch matching uses the filtered installations and the filtered extras from the
        // catalogue.
        val patches = ItemMatcher(installations, filter.filterApplications(toolRepository.getExtras()))
        // groupBy never gives an empty group, so first() on a channel's installations can't throw.
        // No installations means a model with no selections.
        val selections = installations.groupBy { it.channel }.values.map { channel ->
            val history = actionController.store.history(channel.first().channel)
            val items = history.sortByHistory(channel)
            // The channel's history decides the order, and its first build seeds the selection and
            // provides the channel whose settings load.
            FeedSelection(items.first()).also { selection ->
                items.drop(1).forEach { selection.addItem(it) }
                selection.navigateToState(history)
                // Settings are loaded for the channel of the first build in history order.
                selection.setChannelSettings(settingsRepository.loadSettings(items.first().channel))
                selection.updateFromHistory(history)
                // Every filtered catalogue tool is offered to the selection as a candidate, and
                // the selection decides which ones fit its channel.
                tools.forEach { selection.considerCandidate(it) }
                selection.registerFilterVersion()
                selection.updateGraph(patches)
                selection.updateItems(items)
                // Each action fills the settings model from the current build. A failing action is
                // logged and skipped, leaving the rest of the model filled.
                selection.setSettingsModel(SettingsModel().also { model ->
                    actions.forEach { action ->
                        runCatching { action.populate(selection.getCurrent(), model) }.onFailure { Logger.warn(it, it.message ?: "") }
                    }
                })
            }
        }
        // Publishing replaces the whole model at once, so readers never see a half-built list.
        eventSink.publish(ItemModel(selections))
        // Set only after the first publish, so checkPendingWork reports pending work until a model
        // exists.
        loaded = true
    }

    /**
     * This handler takes every feed item whose application type the filter accepts.
     */
    override fun isIgnored(item: FeedItem): Boolean = !filter.acceptsApplicationType(item.applicationType)

    override suspend fun handleItem(item: FeedItem) {
        install(item, null)
    }

    /**
     * This matches by catalogue id only and fails through ErrorReporter when no tool has that id.
     */
    fun findTool(applicationId: String): FeedItem =
        toolRepository.getTools().firstOrNull { it.id == applicationId }
            ?: ErrorReporter.fail(applicationId)

    /** The installations of [applicationId], newest history first; of the channel [channelId] if given. */
    fun installationsOf(applicationId: String, channelId: String? = null): List<ToolInstallation> =
        appContext.installations().filter {
            (it.item.id == applicationId || it.channelName == applicationId) && (channelId == null || it.channelName == channelId)
        }

    /** Installs [applicationId]; a tool that carries a licence needs it accepted first. */
    suspend fun install(applicationId: String, installPath: String?): ToolInstallation =
        install(findTool(applicationId), installPath)

    /**
     * The licence is accepted before install, because install fails for a tool whose licence text
     * isn't accepted yet.
     */
    suspend fun acceptLicenseAndInstall(applicationId: String, installPath: String?): ToolInstallation {
        val item = findTool(applicationId)
        // Tools without licence text skip acceptance.
        item.htmlPayload?.html?.let { licenseStore.acceptLicense(it) }
        return install(item, installPath)
    }

    suspend fun install(item: FeedItem, installPath: String?): ToolInstallation {
        // Any licence text must already be accepted, whichever install overload was used.
        item.htmlPayload?.html?.let { html ->
            if (!licenseStore.isAccepted(html)) ErrorReporter.fail(item.displayName())
        }
        // A new channel state is created for the fresh install, at installPath when one is given.
        val channel = appContext.createChannel(item, installPath)
        // use closes the progress even when the install throws. Passing null as current makes
        // runInstall treat this as a new installation.
        return taskRunner.createProgress(item.displayName(), ProgressMode.NORMAL).use { progress ->
            runInstall(item, channel, null, progress, false)
        }
    }

    /** Moves [selection]'s channel to [resolved]. */
    suspend fun installOrUpdate(
        selection: FeedSelection,
        resolved: ChannelItem,
        progress: ProgressReporter,
        automatic: Boolean,
    ): ToolInstallation {
        val current = selection.getCurrent()
        // The resolved item may carry its own target state; without one, the current build's
        // channel is updated in place.
        return runInstall(resolved.update, resolved.installState ?: current.channel, current, progress, automatic)
    }

    /** Updates the channel [channelId] of [applicationId] to the newest build the catalogue offers. */
    suspend fun update(applicationId: String, channelId: String?): ToolInstallation {
        // This takes the first installation that matches the id or channel name, and fails if
        // there is none.
        val current = installationsOf(applicationId, channelId).firstOrNull() ?: ErrorReporter.fail(applicationId)
        // Candidates must have the same catalogue id and pass the update filter built from the
        // current installation; the comparator's largest wins. For example, if 1.2 and 1.3 both
        // pass, 1.3 is installed.
        val target = toolRepository.getTools()
            .filter { it.id == current.item.id && UpdateFilter.Factory.create(current).evaluate(it) == FilterResult.ACCEPTED }
            .maxWithOrNull(FeedItem.comparator())
            ?: ErrorReporter.fail(current.describe())
        // Progress is shown under the target's name and closed by use, even on failure.
        return taskRunner.createProgress(target.displayName(), ProgressMode.NORMAL).use { progress ->
            runInstall(target, current.channel, current, progress, false)
        }
    }

    private suspend fun runInstall(
        item: FeedItem,
        channel: ToolInstallState,
        current: ToolInstallation?,
        progress: ProgressReporter,
        automatic: Boolean,
    ): ToolInstallation {
        try {
            // Patches are looked for only on updates; a fresh install gets none.
            val patches = current?.let {
                ItemMatcher(appContext.installations(), toolRepository.getExtras()).findBestMatch(item)
            }
            // appContext.updateChannel receives the updater followed by the steps, the same order
            // forEachListener uses.
            val installed = appContext.updateChannel({ item }, channel, progress, listOf(updater) + steps, patches)
                .getOrElse { t ->
                    current?.let { forEachListener { step -> step.onItemFailed(it) } }
                    // On failure, the steps are told only about updates, then the result is
                    // reported with an empty previous version for fresh installs, and the error is
                    // rethrown.
                    selfStateHelper.reportToolResult(item.id, current?.version ?: "", item.version, t.message ?: "")
                    throw t
                }
            // A null current means a new installation. Otherwise, the steps get both the new and
            // the previous build.
            if (current == null) {
                forEachListener { it.onItemAdded(installed) }
                actionController.install(installed)
            } else {
                forEachListener { it.onItemChanged(installed, current) }
                actionController.update(installed)
                // Only successful updates report their version change; fresh installs don't.
                selfStateHelper.reportToolUpdate(item.id, current.version, installed.version)
            }
            // Automatic updates are marked in the log.
            Logger.info(installed.describe() + if (automatic) " (auto)" else "")
            return installed
        } finally {
            // Runs whether the install succeeded or threw: the installations are listed again and
            // the model is rebuilt before the event is sent.
            synchronize(true)
            events.send(UpdateReason.LOCAL_FEED_UPDATED)
        }
    }

    /** Makes the build before the current one of [applicationId]'s channel current again. */
    suspend fun rollback(applicationId: String, channelId: String? = null): ToolInstallation =
        switchBuild(applicationId, channelId, null)

    /** Makes the installed build [targetVersion] of [applicationId]'s channel current. */
    suspend fun downgrade(applicationId: String, targetVersion: String): ToolInstallation =
        switchBuild(applicationId, null, targetVersion)

    private suspend fun switchBuild(applicationId: String, channelId: String?, targetVersion: String?): ToolInstallation {
        // Both rollback and downgrade work on the channel of the first matching installation.
        val onDisk = installationsOf(applicationId, channelId)
        val first = onDisk.firstOrNull() ?: ErrorReporter.fail(applicationId)
        val history = actionController.store.history(first.channel)
        // Only builds in that channel are ordered by its history.
        val builds = history.sortByHistory(onDisk.filter { it.channel == first.channel })
        // The history chooses which build counts as current.
        val from = history.selectItem(builds)
        // A rollback asks the history for the build to return to. A downgrade picks the installed
        // build with the requested version that isn't the current one; for example, with 1.3
        // current and 1.2 installed, asking for 1.2 switches to 1.2.
        val to = if (targetVersion == null) {
            history.findFeedItem(builds)
        } else {
            // Asking for the version that is already current finds nothing and fails.
            builds.firstOrNull { it.version == targetVersion && it != from }
        } ?: ErrorReporter.fail(from.describe())
        // Steps hear of the switch before the action controller performs it.
        forEachListener { it.onItemChanged(to, from) }
        // The flag tells the controller whether this was a rollback (true) or a downgrade (false).
        actionController.rollback(from, to, targetVersion == null)
        // The installations are listed again because the current build changed on disk.
        synchronize(true)
        events.send(UpdateReason.LOCAL_FEED_UPDATED)
        return to
    }

    /** Stops offering the build [versionId] to the channel of [applicationId]. */
    suspend fun skipUpdate(applicationId: String, versionId: String) {
        val current = installationsOf(applicationId).firstOrNull() ?: ErrorReporter.fail(applicationId)
        // The filter is read from the channel's stored settings.
        val filter = try {
            UpdateFilter.Factory.fromJson(settingsRepository.loadSettings(current.channel))
        } catch (t: Throwable) {
            // Settings that can't be read as a filter are replaced by a fresh one built from the
            // installation, which drops any earlier skips.
            UpdateFilter.Factory.create(current)
        }
        // The skipped version is written back, so the next synchronize stops offering it.
        filter.addSkippedUpdate(versionId)
        settingsRepository.updateSettings(current.channel, ApplySourceValue(filter))
        // Installations haven't changed, so the model is rebuilt without listing them again.
        synchronize(false)
        events.send(UpdateReason.LOCAL_FEED_UPDATED)
    }

    /** Removes the installations of [applicationId] in the channel [channelId]. */
    suspend fun uninstall(applicationId: String, channelId: String?) {
        // Without a channel, every channel of the application is removed.
        val items = installationsOf(applicationId, channelId)
        if (items.isEmpty()) ErrorReporter.fail(applicationId)
        // The progress is indeterminate and named after the first installation.
        val progress = taskRunner.createProgress(items.first().item.displayName(), ProgressMode.INDETERMINATE, false)
        try {
            // For each installation, the steps are told it is complete, then files are cleaned,
            // then the steps are told it is removed, and the controller drops it last.
            ItemProcessor(items, emptyList(), { item ->
                forEachListener { it.onItemCompleted(item) }
                // Cleanup reports on the shared progress.
                StringCleanupTask(item, progress).cleanUp()
                forEachListener { it.onItemRemoved(item) }
                actionController.uninstall(item)
            }, progress).processAll()
        } finally {
            // The progress is finished and the model rebuilt even when removal fails partway.
            progress.finish()
            synchronize(true)
            events.send(UpdateReason.LOCAL_FEED_UPDATED)
        }
    }

    /** Cancels the running task [actionId]. */
    fun cancel(actionId: String): Boolean = taskRunner.cancel(actionId)

    /** Adds the feeds of a feed configuration to the catalogue and loads them. */
    suspend fun installFeedjet(config: JsonObject) {
        // The new feeds join the catalogue before the refresh, so the forced user refresh loads
        // them and shows any error.
        toolRepository.addFeeds(CatalogParser.readItems(config))
        requestUpdate(UpdateReason.USER_REQUEST)
    }

    /** Opens a link that names a tool rather than the app: a project to open or clone in that tool. */
    suspend fun sendToAddress(rawUrl: String) = ProjectLinkHandler(this, rawUrl).handle()

    /** The local installation a link to [entry] opens. */
    fun resolveLocal(rawUrl: String, entry: String, projectId: String?): ToolInstallation {
        // projectId is only logged; the installation is chosen by entry alone.
        Logger.debug(rawUrl + " " + projectId)
        // This returns the first installation whose catalogue id or name equals entry, and fails
        // when none matches.
        return findItemForHost(appContext.installations(), entry)?.firstOrNull() ?: ErrorReporter.fail(entry)
    }

    /**
     * Helpers for links that name a tool by the URL host.
     */
    companion object {
        /** The tool a link names: the host of its URL. */
        fun entryOf(rawUrl: String): String = UrlHelper.instance.getHost(rawUrl)

        /** The command of a link: the first segment of its path. */
        fun commandOf(rawUrl: String): String = UrlHelper.instance.getPathSegment(rawUrl)

        /** The installations of the tool a link's [host] names, or null if there is none. */
        fun findItemForHost(items: List<ToolInstallation>, host: String): List<ToolInstallation>? =
            items.filter { it.item.id == host || it.name == host }.takeIf { it.isNotEmpty() }
    }
}

typealias ApplicationManager = ItemInstaller
