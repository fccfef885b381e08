/*
 * Links the native UI with the app's services in both directions. The constructor subscribes
 * handlers, each given this api, to the update manager, the task runner, the settings store, the
 * service client and the installer's GUI events, so pushing starts as soon as the object exists.
 * Outgoing traffic uses two channels: named JSON events become WindowItems, and native messages
 * share one channel behind several accessors. execute matches each request type to one service
 * call.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.NativeMessage
import com.jetbrains.toolbox.interop.nativegui.PumpShutdown
import com.jetbrains.toolbox.interop.nativegui.windowShownTask
import com.jetbrains.toolbox.model.ApplicationInfo
import com.jetbrains.toolbox.model.ToolboxSettings
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import org.tinylog.kotlin.Logger

/**
 * The back end the native UI talks to. It runs the requests the UI sends ([execute]), opens the links handed to the
 * app ([handleUrl]) and follows the window's lifecycle; it pushes the services' state and events to the UI unasked:
 * each event as a [WindowItem] on [itemUpdates], messages ready for the host on [stateUpdates].
 */
class SelfApi(
    private val itemInstaller: ItemInstaller,
    private val diskUsageTracker: DiskUsageTracker,
    private val taskManager: TaskManager,
    private val importHandler: ImportHandler,
    val client: ServiceClient,
    private val agreementCheck: AgreementCheck,
    private val pairUpdater: PairUpdater,
    private val osIntegration: BaseInstaller,
    private val appState: TaskRunner,
    private val updateManager: UpdateManager,
    private val linkHandler: LinkHandler,
    val state: StatisticsReporter,
    private val settingsStore: SettingsStore,
    private val licenseStore: LicenseStore,
    private val installer: UiApi,
    private val commandLine: CommandLineOptions,
) {
    /**
     * Each named event from sendEvent or publishState lands here as a WindowItem; itemUpdates
     * exposes it.
     */
    private val items = EventChannel<WindowItem>()
    /**
     * One channel stands behind stateUpdates, outgoingMessages, eventChannel and getDbusSender, so
     * a message sent through any of them reaches every subscriber of the others.
     */
    private val messages = EventChannel<NativeMessage>()
    /**
     * Built on first use, by the first sendEvent that has content, and then reused as the strategy
     * that encodes SessionInfo.
     */
    private val events by lazy { ServiceRegistry.createServiceProvider() }

    /** The UI page the app's own messages are shown on. */
    internal val session = UiSession(PluginPage())

    /** Completed once the app has shut down and told the UI so. */
    val shutdownSignal: CompletableJob = Job()

    /**
     * The fields above are set before these subscriptions hand this to their handlers, so a
     * handler may use them from its first call.
     */
    init {
        val checkStatus = CheckStatusLambda(this)
        updateManager.getState().subscribe { checkStatus(it) }
        appState.events().subscribe(SelfApiUpdateLambda(this))
        settingsStore.settingsObserver.pendingCertificates.subscribe(PendingCertificatesHandler(this))
        client.observeStatus().subscribe(ResultMessageHandler(this))
        settingsStore.changes().subscribe(SettingsChangeHandler(this))
        val refresh = RefreshLambda(this)
        client.observeUpdates().subscribe { refresh(it) }
        val operationDone = OperationDoneHandler(this)
        settingsStore.getOperationFlow().subscribe { operationDone(it) }
        val status = StringFilterLambda(this)
        settingsStore.getStringFlowE().subscribe { status(it) }
        settingsStore.getStringFlowF().subscribe(ServiceRequestPublisher(this))
        installer.guiEvents().subscribe { show -> if (show) sendEmptyRequest() else shutdown() }
    }

    fun itemUpdates(): EventStream<WindowItem> = items

    internal fun stateUpdates(): EventStream<NativeMessage> = messages

    internal fun outgoingMessages(): EventChannel<NativeMessage> = messages

    internal fun eventChannel(): EventChannel<NativeMessage> = messages

    internal fun getDbusSender(): EventChannel<NativeMessage> = messages

    /**
     * Sends the event [name] to the UI, with [event] as its content if there is one. An event the registry can't write
     * (it refuses its events while their serial names, hidden strings, are all empty) is logged instead.
     */
    suspend fun sendEvent(name: String, event: SessionInfo? = null) = try {
        // A null event is sent with JsonNull as its content; exceptions other than
        // IllegalStateException reach the caller.
        send(name, event?.let { JsonUtils.json().encodeToJsonElement(events, it) })
    } catch (e: IllegalStateException) {
        Logger.error(e, name)
    }

    /**
     * publish, and publishState with a SessionInfo, behave exactly like sendEvent, including its
     * logging on failure.
     */
    suspend fun publish(name: String, event: SessionInfo) = sendEvent(name, event)

    suspend fun publishState(name: String, state: SessionInfo) = sendEvent(name, state)

    /**
     * Encoded with IAgentsState's own serializer and without the catch, so a failure here reaches
     * the caller.
     */
    suspend fun publishState(name: String, state: IAgentsState) =
        send(name, JsonUtils.json().encodeToJsonElement(IAgentsState.serializer(), state))

    /**
     * Null content becomes JsonNull, so a WindowItem never carries null.
     */
    private fun send(name: String, content: JsonElement?) = items.send(WindowItem(name, content ?: JsonNull))

    /** What gives the settings as the UI shows them. */
    internal val shellScriptsProvider: SettingsStore get() = settingsStore

    // The HTTP clients are built from the current settings for each request, so a changed network setting takes
    // effect with the next one: there is nothing to set again.
    internal fun applyProxy(settings: ToolboxSettings) = Logger.info(settings.networkSettings.proxy.toString())

    internal fun applySslMode(settings: ToolboxSettings) = Logger.info(settings.networkSettings.sslMode)

    internal fun applyCertificateMode(settings: ToolboxSettings) = Logger.info(settings.networkSettings.certificateMode)

    /** Sends the app's update state to the UI as the event [name]. */
    suspend fun requestStatus(name: String) = sendEvent(name, updateManager.getCurrentState())

    /** Loads the tool catalogue again and brings the tool list up to date. */
    suspend fun refresh() = itemInstaller.requestUpdate(UpdateReason.USER_REQUEST)

    suspend fun handleUrl(url: String) = importHandler.handleUrl(url)

    /** The window was shown. */
    suspend fun activate() = windowShownTask(itemInstaller, state)

    /** The window was hidden: the services go on as they are. */
    fun deactivate() {}

    /** The app quits: reports the session's last statistics, tidies the project list and tells the UI. */
    suspend fun shutdown() {
        // Each step is awaited before the next starts: quit statistics first, then the shutdown
        // settings action, then the handler.
        state.sendSession(onQuit = true)
        settingsStore.applySettings(PumpShutdown)
        AfterUnitHandler(this)(Unit)
    }

    /** Runs [request] and returns the answer for the UI; a failure is thrown to the caller. */
    suspend fun execute(request: BaseRequest): String {
        // Request types not listed fail through ErrorReporter.fail with their class's simple name.
        // AccountSwitch is only launched on AppScope, so its work may still run after the answer.
        // ApplySettingsModel hands the settings to every installer action.
        // SaveChannelSettingsRequest fails if its settings JSON doesn't decode as ApplicationInfo.
        when (request) {
            is InstallApplication -> itemInstaller.install(request.applicationId, request.installPath)
            is AcceptLAAndInstallRequest ->
                itemInstaller.acceptLicenseAndInstall(request.productCode, request.installPath)
            is UpdateApplicationRequest -> itemInstaller.update(request.applicationId, request.channelId)
            is UpdateLocalApplicationRequest -> itemInstaller.update(request.applicationId, request.channelId)
            is RollbackApplicationRequest -> itemInstaller.rollback(request.appId)
            is DowngradeApplication -> itemInstaller.downgrade(request.applicationId, request.targetVersion)
            is SkipUpdateRequest -> itemInstaller.skipUpdate(request.applicationId, request.versionId)
            is UninstallApplicationRequest -> itemInstaller.uninstall(request.applicationId, request.channelId)
            is StopActionRequest -> itemInstaller.cancel(request.actionId)
            is InstallFeedjet -> itemInstaller.installFeedjet(request.feedjetConfig)
            is ActivateApplicationRequest -> {
                val installations = itemInstaller.installationsOf(request.applicationName)
                // Takes the installation with the requested version, or else the first. Example:
                // with 2.0 and 3.0 installed and 4.0 requested, 2.0 is launched. No installation
                // at all makes first throw NoSuchElementException.
                val installation = installations.firstOrNull { it.version == request.version } ?: installations.first()
                itemInstaller.forInstallation(installation).launchCurrent()
            }
            is OpenProjectAction -> {
                // chosen holds the tool id and channel saved for this path; an empty tool id is
                // treated as none saved.
                val chosen = settingsStore.getSettings().getProjectApplication(request.path)
                val opened = pairUpdater.projects.firstOrNull { it.path == request.path }?.openItems?.firstOrNull()
                // Without a saved tool, the project's first open item gives the tool and channel;
                // with neither, ErrorReporter.fail gets the path.
                val toolId = chosen.first.ifEmpty { opened?.toolId ?: ErrorReporter.fail(request.path) }
                val channelId = if (chosen.first.isEmpty()) opened?.channelId else chosen.second
                // An empty channel id is passed as null; first throws when no installation
                // matches.
                val installation = itemInstaller.installationsOf(toolId, channelId?.ifEmpty { null }).first()
                itemInstaller.forInstallation(installation).launchProject(request.path)
                // The tool and the launched installation's channel name are saved for the path, so
                // the next open of it picks them directly.
                settingsStore.applySettings { it.putProjectChannel(request.path, toolId, installation.channelName) }
            }
            // a favourite project is one whose entry is enabled; a hidden one carries the time it was hidden
            is MarkFavoriteAction -> settingsStore.applySettings {
                // A project without an entry gets an empty hidden time.
                val hiddenAt = it.projects[request.projectId]?.timestamp() ?: ""
                it.putProjectFlag(request.projectId, hiddenAt, request.favorite)
            }
            is MarkHiddenAction -> settingsStore.applySettings {
                // Hiding stamps the current time and unhiding clears it; the favourite flag is
                // kept, and it is false for a project without an entry.
                val hiddenAt = if (request.hidden) TimestampFormat.instance.format(java.time.Instant.now()) else ""
                it.putProjectFlag(request.projectId, hiddenAt, it.projects[request.projectId]?.isEnabled ?: false)
            }
            // the lists' keys are hidden strings, empty here
            is ReorderLocalToolsRequest ->
                settingsStore.applySettings(ApplyEntriesToSink(itemInstaller, noContinuation, "", request.tools))
            is ReorderManuallyInstalledToolsRequest ->
                settingsStore.applySettings(ApplyEntriesToSink(itemInstaller, noContinuation, "", request.tools))
            is OpenVmOptionsAction -> VmOptionsPatcher.createLauncher(selectionAt(request.path), osIntegration)
            is SaveChannelSettingsRequest -> itemInstaller.settingsRepository.saveSettings(
                selectionOf(request.channelId).getChannelInfo(),
                JsonUtils.json().decodeFromJsonElement(ApplicationInfo.serializer(), request.settings),
            )
            is RenameApplicationRequest -> itemInstaller.settingsRepository.updateSettings(
                selectionAt(request.path).getChannelInfo(), ApplyStringValue(request.label),
            )
            is ApplySettingsModel -> selectionAt(request.settingsPath).getCurrent().let { installation ->
                itemInstaller.actions.forEach { it.populateAsync(installation, request.settings) }
            }
            is ReorderSubitemsRequest -> selectionOf(request.parentId).let { selection ->
                itemInstaller.settingsRepository.updateSettings(
                    selection.getChannelInfo(),
                    ApplyStringListAsItems(itemInstaller, noContinuation, selection, request.subitemIds),
                )
            }
            is OpenLinkAction -> osIntegration.openUrl(request.url)
            is OpenEventLogCommand -> osIntegration.applyFile(ConfigFileHolder.baseDir.absolutePath)
            is AccountSwitch -> AppScope.launch(AccountSwitchTask(this, request))
            is AcceptCertificateRequest ->
                settingsStore.settingsObserver.setCertificateAccepted(request.certificate, request.trusted)
            is PrivacyPolicy -> agreementCheck.recordAcceptance(request.accepted)
            is FusEvent -> state.sendEvent(request.sessionId, request.eventName, request.payload)
            is UiFusGroupsRequest -> state.reportCountersAndStates(request.groups, request.extraGroups)
            else -> ErrorReporter.fail(request.javaClass.simpleName)
        }
        // Branch results are dropped, so a handled request always answers the UI with an empty
        // string.
        return ""
    }

    // the tool list's channel shown at an install path, or by its channel id
    private fun selectionAt(path: String) = itemInstaller.currentItemState.items().first { it.getCurrent().installPath == path }

    private fun selectionOf(channelId: String) = itemInstaller.currentItemState.items().first { it.getChannelId() == channelId }

    companion object {
        /**
         * A continuation that ignores whatever it is resumed with, handed to the apply actions
         * that take one.
         */
        private val noContinuation = kotlin.coroutines.Continuation<Any?>(kotlin.coroutines.EmptyCoroutineContext) {}

        /** What brings the app's update state shown in the UI up to date. */
        internal fun getStatusUpdater(api: SelfApi): UpdateManager = api.updateManager
    }
}

/**
 * Another name for refreshState on any UpdateManager.
 */
internal suspend fun UpdateManager.update() = refreshState()

/** The UI page the app's own messages are shown on. */
internal class UiSession(val context: PluginPage)
