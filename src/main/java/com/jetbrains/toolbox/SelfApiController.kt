/*
 * Routes UI requests to a set of service interfaces and pushes messages back to the UI over two
 * channels: one carries named PendingAction values, the other InteropMessage values. The init
 * block subscribes to many event streams, and most of them answer with the same settings-state
 * message. Selection, enabled and mode changes send their own messages, and account or session
 * changes queue a startup action. Actions queued before flushPending runs are held in a
 * mutex-guarded list and sent in order when it runs. handleRequest maps each ApiCall to one
 * service call and returns JSON text or an empty string, swallowing every error except
 * cancellation.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.model.InteropMessage
import com.jetbrains.toolbox.interop.model.InteropMessages
import com.jetbrains.toolbox.model.Settings
import com.jetbrains.toolbox.model.ToolSettings
import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

/**
 * Each constructor dependency is an interface nested below, so the class only forwards calls and
 * event reactions to them and keeps no model state of its own beyond the pending queue and the
 * started flag.
 */
class SelfApiController(
    private val projectApi: ProjectApi,
    private val accountApi: AccountApi,
    private val sessionManager: SessionManager,
    private val urlHandler: UrlHandler,
    private val licenseService: LicenseService,
    private val consentStore: ConsentStore,
    private val activityTracker: ActivityTracker,
    private val diagnostics: Diagnostics,
    private val updateService: UpdateService,
    private val statisticsService: StatisticsService,
    private val pluginService: PluginService,
    private val notifier: Notifier,
    private val settingsRepo: SettingsRepository,
    private val jsonSettings: JsonSettings,
    private val networkService: NetworkService,
    private val connectivity: Connectivity,
) {
    /**
     * Guards pendingActions and the started flag together, so that an enqueue racing with
     * flushPending either lands in the list before it is drained or sees started as true
     * afterwards.
     */
    private val mutex = Mutex()
    /**
     * Holds actions queued before startup, in arrival order, with at most one entry per name
     * because enqueue removes an older entry of the same name first.
     */
    private val pendingActions = mutableListOf<PendingAction>()
    /**
     * Carries PendingAction values to whoever collects getProjectsFlow, both actions drained by
     * flushPending and those enqueued after startup.
     */
    private val projectChannel = MessageChannel<PendingAction>()
    /**
     * Carries every InteropMessage this class produces: settings state, selection, heartbeat, mode
     * and the empty-selection notice.
     */
    private val settingsChannel = MessageChannel<InteropMessage>()

    /**
     * Becomes true only at the end of flushPending, while the mutex is held; until then enqueue
     * buffers instead of sending.
     */
    private var started = false

    /**
     * Every subscription reacts by sending a message; nothing here reads or writes pendingActions
     * except through enqueue in the account and session handlers.
     */
    init {
        networkService.stateEvents().subscribe { sendSettingsState() }
        networkService.proxyEvents().subscribe { sendSettingsState() }
        networkService.errorEvents().subscribe { sendSettingsState() }
        networkService.certificateEvents().subscribe { sendSettingsState() }
        networkService.limitEvents().subscribe { sendSettingsState() }
        networkService.speedEvents().subscribe { sendSettingsState() }
        updateService.updateEvents().subscribe { sendSettingsState() }
        networkService.statusEvents().subscribe { sendSettingsState() }
        // These three streams deliver the Settings value itself, so the handlers use the emitted
        // settings rather than reading settingsRepo.current().
        settingsRepo.selectionEvents().subscribe { settings -> sendSettingsConfig(settings) }
        settingsRepo.enabledEvents().subscribe { settings -> sendHeartbeat(settings) }
        settingsRepo.modeEvents().subscribe { settings -> sendConfigUpdate(settings) }
        statisticsService.statisticsEvents().subscribe { sendSettingsState() }
        // Both account and session changes rebuild the same startup action from the current user
        // and whether a session exists, so either source refreshes the whole state.
        accountApi.accountEvents().subscribe { sendStartupEvent() }
        sessionManager.sessionEvents().subscribe { sendStartupEvent() }
        pluginService.pluginEvents().subscribe { sendSettingsState() }
        projectApi.projectEvents().subscribe { sendSettingsState() }
        projectApi.toolEvents().subscribe { sendSettingsState() }
        licenseService.licenseEvents().subscribe { sendSettingsState() }
        settingsRepo.settingsEvents().subscribe { sendSettingsState() }
        settingsRepo.sources().events().subscribe { sendSettingsState() }
    }

    /**
     * Goes through enqueue, so a startup action sent before flushPending is buffered, and repeated
     * changes before startup leave only the latest one queued under this name.
     */
    private suspend fun sendStartupEvent() {
        enqueue(
            strings[50],
            AccountArgs(
                AccountState(accountApi.currentUser(), sessionManager.currentSession() != null),
            ),
        )
    }

    /**
     * Must run once the UI side collects the flows; it drains the buffer, sends the initial
     * selection and heartbeat, syncs the network when online and finally marks the controller
     * started, all under the mutex.
     */
    suspend fun flushPending() {
        mutex.withLock {
            Logger.info(strings[48])
            // Drained in insertion order; because the mutex is held, any enqueue arriving now
            // waits and then sees started as true, so it goes out after these.
            pendingActions.forEach { action ->
                Logger.debug("${strings[29]}${action.name}${strings[38]}")
                projectChannel.send(action)
            }
            // Cleared only after every action has been sent, so an action is not lost if a send
            // suspends partway through.
            pendingActions.clear()
            val projects = settingsRepo.current()
            // onStart is true here, so an empty selection at startup is only logged rather than
            // sent as the empty-selection notice.
            sendSettingsConfig(projects, true)
            sendHeartbeat(settingsRepo.current())
            // Network sync is skipped while offline; the flag still becomes true, so startup
            // completes either way.
            if (!connectivity.isOffline()) {
                networkService.sync()
            }
            started = true
        }
    }

    /**
     * Fires the network service's refresh request trigger; nothing else happens here.
     */
    suspend fun sendCollectionStatus() {
        networkService.refreshRequests().trigger()
    }

    /**
     * Fires the network service's reset request trigger, which differs from the ReloadProjects
     * call that goes to projectApi.reload.
     */
    suspend fun reloadProjects() {
        networkService.resetRequests().trigger()
    }

    /**
     * Picks one of three outcomes from the selection and onStart: a non-empty selection is always
     * sent with its value, an empty one is sent as a notice with an empty payload only outside
     * startup, and at startup an empty one is only logged.
     */
    private suspend fun sendSettingsConfig(settings: Settings, onStart: Boolean = false) {
        val selection = settings.preferences.selection
        if (selection.isNotEmpty()) {
            Logger.info("${strings[31]}$selection")
            settingsChannel.send(InteropMessages.create(strings[52], strings[32], selection))
        } else if (!onStart) {
            Logger.info(strings[47])
            settingsChannel.send(InteropMessages.create(strings[39], strings[8], ""))
        } else {
            Logger.info(strings[2])
        }
    }

    /**
     * Sends one of two fixed payloads chosen by the enabled preference; for example enabled =
     * false picks strings[0] and logs it after strings[12].
     */
    private suspend fun sendHeartbeat(settings: Settings) {
        val alert = if (settings.preferences.enabled) strings[17] else strings[0]
        Logger.info("${strings[12]}$alert")
        settingsChannel.send(InteropMessages.create(strings[11], strings[8], alert))
    }

    private suspend fun sendConfigUpdate(settings: Settings) {
        // The payload is the mode's toString, so its text follows however that type renders
        // itself.
        settingsChannel.send(InteropMessages.create(strings[6], strings[8], settings.preferences.mode.toString()))
    }

    suspend fun handleUrl(url: String) {
        // Every space in the URL is replaced with strings[41] before the handler receives it;
        // other characters pass through unchanged.
        val fixedUri = url.replace(" ", strings[41])
        urlHandler.handleUrl(fixedUri)
    }

    fun getProjectsFlow(): MessageFlow<PendingAction> {
        return projectChannel.asFlow()
    }

    fun getSettingsFlow(): MessageFlow<InteropMessage> {
        return settingsChannel.asFlow()
    }

    /**
     * Returns the channel object itself rather than a flow over it.
     */
    fun getSettingsChannel(): MessageChannel<InteropMessage> {
        return settingsChannel
    }

    /**
     * Each branch returns either serialized JSON text for the read requests or an empty string for
     * actions, so callers get text for every call.
     */
    suspend fun handleRequest(call: ApiCall): String {
        return try {
            when (call) {
                is GetEnvironment -> {
                    val systemInfo = buildSystemInfo()
                    JsonSupport.json().encodeToString(JsonObject.serializer(), systemInfo)
                }
                is GetJsonSettings -> {
                    JsonSupport.json().encodeToString(jsonSettings.values())
                }
                is SetJsonSettings -> {
                    // A full replacement wins over a single entry; key and value must both be
                    // present for put, and any other combination is logged with the call and
                    // ignored.
                    if (call.all != null) {
                        jsonSettings.replace(call.all)
                    } else if (call.key != null && call.value != null) {
                        jsonSettings.put(call.key, call.value)
                    } else {
                        Logger.error("${strings[3]}$call")
                    }
                    ""
                }
                is RefreshProjects -> {
                    projectApi.refresh(RefreshReason.USER_REQUEST)
                    ""
                }
                is RefreshStatistics -> {
                    statisticsService.refresh(false)
                    ""
                }
                is ReloadProjects -> {
                    projectApi.reload(false)
                    ""
                }
                is RunUpdate -> {
                    updateService.install(call.id)
                    ""
                }
                is GetStatistics -> {
                    statisticsService.report().toJson()
                }
                is GetProjectsSnapshot -> {
                    // Returns whatever text the snapshot serializes to; encoding is left to the
                    // Snapshot implementation.
                    projectApi.snapshot().serialize()
                }
                is OpenDiagnostics -> {
                    // The notifier is hidden before the diagnostics target is chosen and shown.
                    notifier.hide()
                    diagnostics.select(call.target)
                    diagnostics.show()
                    ""
                }
                is OpenPath -> {
                    diagnostics.open(call.path)
                    ""
                }
                is OpenLink -> {
                    diagnostics.browse(call.url)
                    ""
                }
                is OpenHelp -> {
                    diagnostics.browse(strings[19])
                    ""
                }
                is ShowMessage -> {
                    notifier.showMessage(call.title, call.text)
                    ""
                }
                is OpenLogs -> {
                    archiveLogs()
                    ""
                }
                is ShowWindow -> {
                    notifier.setVisible(true)
                    ""
                }
                is ShowDialog -> {
                    notifier.showDialog(call.title, call.message, call.kind)
                    ""
                }
                is SyncNetwork -> {
                    networkService.sync()
                    ""
                }
                is CheckNetwork -> {
                    networkService.checkRequests().trigger()
                    ""
                }
                is ApplySettingsChange -> {
                    settingsRepo.applyChange(call.change)
                    ""
                }
                is GetSettingsSummary -> {
                    settingsRepo.summary().render()
                }
                is AddSource -> {
                    settingsRepo.sources().add(call.name, call.url)
                    projectApi.refresh(RefreshReason.USER_REQUEST)
                    ""
                }
                is CollectLicenseDiagnostics -> {
                    licenseService.collect(diagnostics)
                    ""
                }
                is RefreshLicense -> {
                    licenseService.refresh()
                    ""
                }
                is ShowLicenseInsight -> {
                    // The insight request runs in the block passed to BackgroundTasks.launch
                    // rather than inline in this call.
                    BackgroundTasks.launch {
                        licenseService.onLicenseInsightRequested(call)
                    }
                    ""
                }
                is SetConsent -> {
                    setPrivacyConsent(call.accepted, call.statistics)
                    ""
                }
                is ResetActivity -> {
                    activityTracker.reset()
                    ""
                }
                is UpdateProjectItem -> {
                    projectApi.updateItem(call.projectPath, call.item)
                    ""
                }
                is SetProjectHidden -> {
                    // The hidden flag is written through settingsRepo.update with withHidden for
                    // the given project path.
                    setProjectHidden(call.projectPath, call.hidden)
                    ""
                }
                is SetProjectFavorite -> {
                    // Routed to updateProject, which writes the favorite flag through
                    // withFavorite.
                    updateProject(call.projectPath, call.favorite)
                    ""
                }
                is SetProjectItem -> {
                    // Routed to setProjectFavorite, which stores the given JSON item through
                    // withItem.
                    setProjectFavorite(call.projectPath, call.item)
                    ""
                }
                is RemoveProject -> {
                    removeProject(call.projectPath)
                    ""
                }
                is OpenTool -> {
                    projectApi.open(call.toolId, call.channelId)
                    ""
                }
                is StartTool -> {
                    projectApi.start(call.toolId, call.channelId)
                    ""
                }
                is InstallTool -> {
                    projectApi.install(call.toolId, call.channelId, call.options)
                    ""
                }
                is UninstallTool -> {
                    projectApi.uninstall(call.toolId, call.channelId)
                    ""
                }
                is CancelAll -> {
                    projectApi.cancelAll()
                    ""
                }
                is CancelTool -> {
                    projectApi.cancel(call.toolId, call.channelId)
                    ""
                }
                is UpdateTool -> {
                    projectApi.update(call.toolId, call.channelId)
                    ""
                }
                is RollbackTool -> {
                    projectApi.rollback(call.toolId, call.channelId, call.build)
                    ""
                }
                is StopTool -> {
                    projectApi.stop(call.toolId, call.channelId)
                    ""
                }
                is InstallPlugin -> {
                    pluginService.install(call.descriptor)
                    ""
                }
                is UpdateSelected -> {
                    // Both batch requests use runBatch and differ only in the operation string
                    // passed with the tool ids.
                    projectApi.runBatch(call.toolIds, strings[46])
                    ""
                }
                is RemoveSelected -> {
                    projectApi.runBatch(call.toolIds, strings[28])
                    ""
                }
                is ResetTool -> {
                    projectApi.reset(call.toolId, call.channelId)
                    ""
                }
                is ConfigureTool -> {
                    projectApi.configure(call.toolId, call.channelId, call.values)
                    ""
                }
                is OpenToolWithSettings -> {
                    // The settings are merged before the tool opens, so open runs after the merged
                    // values are in place.
                    jsonSettings.merge(call.settings)
                    projectApi.open(call.toolId, call.channelId)
                    ""
                }
                is ReportTool -> {
                    projectApi.report(call.toolId, call.channelId, diagnostics)
                    ""
                }
                is SetToolOptions -> {
                    projectApi.setOptions(call.toolId, call.channelId, call.options)
                    ""
                }
                is SetToolSettings -> {
                    // Decoding uses Settings.json; a call whose element doesn't match ToolSettings
                    // throws here and ends in the outer catch, which returns an empty string.
                    val data = Settings.json.decodeFromJsonElement(
                        ToolSettings.serializer(),
                        call.settings,
                    )
                    projectApi.applySettings(call.toolId, call.channelId, data)
                    ""
                }
                is CloseWindow -> {
                    // Hiding is forced, and a settings-state message follows so listeners learn of
                    // the change.
                    notifier.hide(force = true)
                    sendSettingsState()
                    ""
                }
                is ChangeLocation -> {
                    val path = call.path
                    // Resolves a child named by strings[9] under the requested path; creating it
                    // as a directory checks that the location can be written before the setting
                    // changes.
                    val copy = FileUtils.resolveFile(
                        File(path),
                        strings[9],
                    )
                    // The settings update sits inside the try, so it only happens after the
                    // directory exists, and a failure in either step is handled locally instead of
                    // by the outer catch.
                    try {
                        FileHelper.create(copy, true)
                        settingsRepo.update { it.withLocation(path) }
                    } catch (e: Throwable) {
                        // On failure the UI gets a queued action carrying the requested path, and
                        // the stored location stays as it was.
                        enqueue(strings[26], PathArgs(path))
                    }
                    ""
                }
            }
        } catch (ez: Throwable) {
            // Every failure is logged; cancellation is rethrown so coroutine cancellation still
            // propagates, and any other error becomes an empty result.
            Logger.warn(ez)
            when (ez) {
                is AbortException -> throw ez
                else -> ""
            }
        }
    }

    /**
     * Carries an empty payload: the message only signals that state changed.
     */
    suspend fun sendSettingsState() {
        settingsChannel.send(InteropMessages.create(strings[27], strings[21], ""))
    }

    private fun buildSystemInfo(): JsonObject {
        // The OS name is lowercased with the default locale; the telemetry value is the inverse of
        // isTelemetryDisabled, so it is true when telemetry is allowed.
        return JsonSupport.objectOf(arrayOf(
            strings[18] to SystemInfo.osName().lowercase(Locale.getDefault()),
            strings[7] to buildUserAgent(),
            strings[13] to activityTracker.lastActivity(),
            strings[10] to 90,
            strings[55] to 140,
            strings[1] to !SystemInfo.isTelemetryDisabled(),
        ))
    }

    /**
     * The result starts with product name and version; the longer form is built only when embedded
     * under a launcher other than the standalone one, and then it puts the launcher name and
     * version first and closes with a parenthesis.
     */
    private fun buildUserAgent(): String {
        val base = "${SystemInfo.productName()} ${SystemInfo.productVersion()}"
        // Launcher does not override equals, so this compares instances and is false for the
        // shared standalone instance.
        return if (SystemInfo.isEmbedded() && Environment.launcher() != Launcher.standalone()) {
            "${Environment.launcher().name()} ${Environment.launcher().version()}${strings[34]}$base)"
        } else {
            base
        }
    }

    // Actions are held back until flushPending has run; a newer action with the same name replaces a queued one.
    private suspend fun enqueue(name: String, args: MessageArgs? = null) {
        // This first check skips the lock once startup is over; the second check under the lock
        // covers a flushPending that finished between the two.
        if (!started) {
            mutex.withLock {
                if (!started) {
                    // Replacing by name keeps one queued entry per action name, placed at the end:
                    // queuing A, B, then A again leaves B, A.
                    pendingActions.removeIf { it.name == name }
                    pendingActions.add(PendingAction(name, args))
                    // Returns from enqueue itself, because withLock is inline; without it the
                    // action would also be sent on the channel below.
                    return
                }
            }
        }
        // After startup, actions go straight to the channel with no deduplication.
        projectChannel.send(PendingAction(name, args))
    }

    /**
     * Each of these helpers passes settingsRepo.update a function from the current Settings to the
     * changed copy.
     */
    private suspend fun updateProject(projectPath: String, favorite: Boolean) {
        settingsRepo.update { it.withFavorite(projectPath, favorite) }
    }

    private suspend fun setProjectHidden(projectPath: String, hidden: Boolean) {
        settingsRepo.update { it.withHidden(projectPath, hidden) }
    }

    private suspend fun setProjectFavorite(projectPath: String, item: JsonObject) {
        settingsRepo.update { it.withItem(projectPath, item) }
    }

    private suspend fun removeProject(projectPath: String) {
        settingsRepo.update { it.withoutProject(projectPath) }
    }

    /**
     * Consent is stored first; the statistics choice is written only when consent is accepted, so
     * a refusal leaves the statistics setting unchanged.
     */
    private suspend fun setPrivacyConsent(accepted: Boolean, statistics: Boolean) {
        consentStore.setAccepted(accepted)
        if (accepted) {
            settingsRepo.update { it.withStatistics(statistics) }
        }
    }

    /**
     * Hides the window and opens the log directory either with an external helper or through
     * diagnostics.
     */
    private fun archiveLogs() {
        notifier.setVisible(false)
        val path = notifier.logDirectory()
        // The helper gets strings[35] followed by the log directory path as its arguments.
        if (SystemInfo.useExternalOpener()) {
            val files = listOf(strings[35], path)
            try {
                // A missing helper makes the non-null assertion throw, which the catch below turns
                // into a fallback to diagnostics.open, as with any failure of the run.
                val destination = AppPaths.findExecutable(strings[42])!!
                CommandExecutor.runWithTimeout(
                    destination,
                    files,
                )
                return
            } catch (ignored: Throwable) {
                Logger.error("${strings[36]}$path${strings[15]}")
                diagnostics.open(path)
                return
            }
        }
        // Used when no external opener is configured.
        diagnostics.open(path)
    }

    // What this controller was written against. The program builds none of it: its UI facade is SelfApi, which runs
    // the requests the UI sends (BaseRequest) on the services startFromCommandLine creates, and which the helpers
    // once written for this class (ResultMessageHandler, SettingsChangeHandler, ...) now serve. The calls below have
    // no other path into the program.
    sealed class ApiCall

    /**
     * Objects are calls with no data; classes carry the fields that handleRequest passes on.
     */
    object GetEnvironment : ApiCall()
    object GetJsonSettings : ApiCall()
    class SetJsonSettings(val all: JsonObject?, val key: String?, val value: JsonElement?) : ApiCall()
    object RefreshProjects : ApiCall()
    object RefreshStatistics : ApiCall()
    object ReloadProjects : ApiCall()
    class RunUpdate(val id: String) : ApiCall()
    object GetStatistics : ApiCall()
    object GetProjectsSnapshot : ApiCall()
    class OpenDiagnostics(val target: String) : ApiCall()
    class OpenPath(val path: String) : ApiCall()
    class OpenLink(val url: String) : ApiCall()
    object OpenHelp : ApiCall()
    class ShowMessage(val title: String, val text: String) : ApiCall()
    object OpenLogs : ApiCall()
    object ShowWindow : ApiCall()
    class ShowDialog(val title: String, val message: String, val kind: String) : ApiCall()
    object SyncNetwork : ApiCall()
    object CheckNetwork : ApiCall()
    class ApplySettingsChange(val change: JsonObject) : ApiCall()
    object GetSettingsSummary : ApiCall()
    class AddSource(val name: String, val url: String) : ApiCall()
    object CollectLicenseDiagnostics : ApiCall()
    object RefreshLicense : ApiCall()
    object ShowLicenseInsight : ApiCall()
    class SetConsent(val accepted: Boolean, val statistics: Boolean) : ApiCall()
    object ResetActivity : ApiCall()
    class UpdateProjectItem(val projectPath: String, val item: JsonObject) : ApiCall()
    class SetProjectHidden(val projectPath: String, val hidden: Boolean) : ApiCall()
    class SetProjectFavorite(val projectPath: String, val favorite: Boolean) : ApiCall()
    class SetProjectItem(val projectPath: String, val item: JsonObject) : ApiCall()
    class RemoveProject(val projectPath: String) : ApiCall()
    class OpenTool(val toolId: String, val channelId: String) : ApiCall()
    class StartTool(val toolId: String, val channelId: String) : ApiCall()
    class InstallTool(val toolId: String, val channelId: String, val options: JsonObject) : ApiCall()
    class UninstallTool(val toolId: String, val channelId: String) : ApiCall()
    object CancelAll : ApiCall()
    class CancelTool(val toolId: String, val channelId: String) : ApiCall()
    class UpdateTool(val toolId: String, val channelId: String) : ApiCall()
    class RollbackTool(val toolId: String, val channelId: String, val build: String) : ApiCall()
    class StopTool(val toolId: String, val channelId: String) : ApiCall()
    class InstallPlugin(val descriptor: String) : ApiCall()
    class UpdateSelected(val toolIds: List<String>) : ApiCall()
    class RemoveSelected(val toolIds: List<String>) : ApiCall()
    class ResetTool(val toolId: String, val channelId: String) : ApiCall()
    class ConfigureTool(val toolId: String, val channelId: String, val values: JsonObject) : ApiCall()
    class OpenToolWithSettings(val toolId: String, val channelId: String, val settings: JsonObject) : ApiCall()
    class ReportTool(val toolId: String, val channelId: String) : ApiCall()
    class SetToolOptions(val toolId: String, val channelId: String, val options: JsonObject) : ApiCall()
    class SetToolSettings(val toolId: String, val channelId: String, val settings: JsonElement) : ApiCall()
    object CloseWindow : ApiCall()
    class ChangeLocation(val path: String) : ApiCall()

    /**
     * handleRequest forwards project and tool calls here, and both event streams make the
     * controller resend settings state.
     */
    interface ProjectApi {
        fun projectEvents(): EventStream<Unit>
        fun toolEvents(): EventStream<Unit>
        suspend fun refresh(reason: RefreshReason)
        suspend fun reload(force: Boolean)
        fun snapshot(): Snapshot
        suspend fun updateItem(projectPath: String, item: JsonObject)
        suspend fun open(toolId: String, channelId: String)
        suspend fun start(toolId: String, channelId: String)
        suspend fun install(toolId: String, channelId: String, options: JsonObject)
        suspend fun uninstall(toolId: String, channelId: String)
        suspend fun cancelAll()
        suspend fun cancel(toolId: String, channelId: String)
        suspend fun update(toolId: String, channelId: String)
        suspend fun rollback(toolId: String, channelId: String, build: String)
        suspend fun stop(toolId: String, channelId: String)
        suspend fun runBatch(toolIds: List<String>, operation: String)
        suspend fun reset(toolId: String, channelId: String)
        suspend fun configure(toolId: String, channelId: String, values: JsonObject)
        suspend fun report(toolId: String, channelId: String, diagnostics: Diagnostics)
        suspend fun setOptions(toolId: String, channelId: String, options: JsonObject)
        suspend fun applySettings(toolId: String, channelId: String, settings: ToolSettings)

        // Only its serialized text is used, as the GetProjectsSnapshot result.
        interface Snapshot {
            fun serialize(): String
        }
    }

    interface AccountApi {
        fun accountEvents(): EventStream<Unit>
        /**
         * May be null; the startup action carries it as it is.
         */
        fun currentUser(): String?
    }

    interface SessionManager {
        fun sessionEvents(): EventStream<Unit>
        /**
         * Only checked for null, to fill the session flag of the startup action.
         */
        fun currentSession(): String?
    }

    interface LicenseService {
        fun licenseEvents(): EventStream<Unit>
        suspend fun collect(diagnostics: Diagnostics)
        suspend fun refresh()
        suspend fun onLicenseInsightRequested(call: ShowLicenseInsight)
    }

    interface ConsentStore {
        suspend fun setAccepted(accepted: Boolean)
    }

    interface ActivityTracker {
        fun reset()
        fun lastActivity(): Long
    }

    interface Diagnostics {
        fun select(target: String)
        fun show()
        fun open(path: String)
        fun browse(url: String)
    }

    /**
     * Its events trigger a settings-state message, and RunUpdate passes the call's id to install.
     */
    interface UpdateService {
        fun updateEvents(): EventStream<Unit>
        suspend fun install(id: String)
    }

    interface StatisticsService {
        fun statisticsEvents(): EventStream<Unit>
        suspend fun refresh(force: Boolean)
        /**
         * Read by GetStatistics, whose result is the report's JSON text.
         */
        fun report(): Report

        interface Report {
            fun toJson(): String
        }
    }

    interface PluginService {
        fun pluginEvents(): EventStream<Unit>
        suspend fun install(descriptor: String)
    }

    /** The window this controller shows and hides. */
    interface Notifier {
        /**
         * Defaults to a non-forced hide; only CloseWindow forces it.
         */
        fun hide(force: Boolean = false)
        fun setVisible(visible: Boolean)
        fun showMessage(title: String, text: String)
        fun showDialog(title: String, message: String, kind: String)
        fun logDirectory(): String
    }

    /** The settings this controller edits. */
    interface SettingsRepository {
        /**
         * These three streams emit the full Settings, which the controller reads preferences from.
         */
        fun selectionEvents(): EventStream<Settings>
        fun enabledEvents(): EventStream<Settings>
        fun modeEvents(): EventStream<Settings>
        fun settingsEvents(): EventStream<Unit>
        fun sources(): Sources
        fun current(): Settings
        /**
         * Receives a function that maps the current settings to the new ones; every project,
         * consent and location change goes through it.
         */
        suspend fun update(change: (Settings) -> Settings)
        suspend fun applyChange(change: JsonObject)
        fun summary(): Summary

        interface Sources {
            fun events(): EventStream<Unit>
            suspend fun add(name: String, url: String)
        }

        interface Summary {
            fun render(): String
        }
    }

    interface JsonSettings {
        fun values(): JsonObject
        suspend fun replace(all: JsonObject)
        suspend fun put(key: String, value: JsonElement)
        /**
         * Used only before opening a tool, unlike replace and put, which serve SetJsonSettings.
         */
        suspend fun merge(settings: JsonObject)
    }

    interface NetworkService {
        fun stateEvents(): EventStream<Unit>
        fun proxyEvents(): EventStream<Unit>
        fun errorEvents(): EventStream<Unit>
        fun certificateEvents(): EventStream<Unit>
        fun limitEvents(): EventStream<Unit>
        fun speedEvents(): EventStream<Unit>
        fun statusEvents(): EventStream<Unit>
        suspend fun sync()
        /**
         * The three request triggers are fired by sendCollectionStatus, reloadProjects and
         * CheckNetwork respectively.
         */
        fun refreshRequests(): Requests
        fun resetRequests(): Requests
        fun checkRequests(): Requests

        interface Requests {
            suspend fun trigger()
        }
    }

    interface Connectivity {
        /**
         * Checked only in flushPending, to skip the startup sync.
         */
        fun isOffline(): Boolean
    }

    /**
     * Payloads a PendingAction can carry; the action's name, not its payload, decides
     * deduplication in enqueue.
     */
    sealed class MessageArgs
    class AccountArgs(val state: AccountState) : MessageArgs()
    class AccountState(val user: String?, val hasSession: Boolean)
    class PathArgs(val path: String) : MessageArgs()
    class PendingAction(val name: String, val args: MessageArgs?)

    // The program runs as its own launcher: no other host embeds it.
    private object Environment {
        /**
         * Returns the same shared instance every time, so comparisons with Launcher.standalone()
         * see one object.
         */
        fun launcher(): Launcher = Launcher.standalone()
    }

    /**
     * The private constructor leaves the companion's standalone value as the only instance.
     */
    class Launcher private constructor(private val name: String, private val version: String) {
        fun name(): String = name

        fun version(): String = version

        companion object {
            /**
             * Built once from the product name and version when the companion initializes.
             */
            private val standalone = Launcher(SystemInfo.productName(), SystemInfo.productVersion())

            fun standalone(): Launcher = standalone
        }
    }

    private object FileHelper {
        fun create(file: File, directory: Boolean) {
            // With directory set, createDirectories succeeds even if the directory already exists;
            // otherwise createFile fails on an existing file.
            if (directory) Files.createDirectories(file.toPath()) else Files.createFile(file.toPath())
        }
    }

    companion object {
        /**
         * Indexed by every strings[...] use in this class; it is filled by the init block before
         * any instance can read it.
         */
        private val strings: Array<String>

        // The string table is stored encrypted in two blocks that are decoded with different keys.
        init {
            // Holds 57 entries; the cast below assumes every slot has been filled.
            val table = arrayOfNulls<String>(57)
            var count = 0
            var data = ""
            // Chunk length and key are the settings for the first block; the second block starts
            // with its own values at the end of the first pass.
            var chunkLength = 5
            var key = 107
            var position = -1
            var secondPass = false
            // Each step reads a chunk, then reads the character after it as the next chunk's
            // length; for example, with length 5 a chunk at 0 to 4 is read, position moves to 5,
            // the code of data[5] becomes the next length, and the loop's increment moves to 6.
            while (true) {
                position++
                if (data.isEmpty()) { table.fill(""); break }
                // count grows by one per chunk, so entries land in the order chunks appear across
                // both blocks.
                table[count++] = decode(key, prepare(data.substring(position, position + chunkLength)))
                position += chunkLength
                // A character left after the chunk means another chunk follows; reaching the end
                // closes the current block.
                if (position < data.length) {
                    chunkLength = data[position].code
                    continue
                }
                // The second block's end stops the loop; the first block's end switches to the
                // second.
                if (secondPass) {
                    break
                }
                // Position resets to -1 so the increment at the loop head starts the new block at
                // 0.
                secondPass = true
                data = ""
                chunkLength = 26
                key = 109
                position = -1
            }
            // Safe only when every slot was written; the empty-block branch fills all of them
            // before breaking.
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only a one-character chunk gets this extra step on its single character before
            // decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x52).toChar()
            }
            return chars
        }

        /**
         * Each character is combined by XOR with the key and a mask chosen by its position modulo
         * 7, so index 8 uses the same mask as index 1.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 66
                    1 -> 10
                    2 -> 5
                    3 -> 83
                    4 -> 73
                    5 -> 127
                    else -> 82
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning returns the canonical instance for equal text.
            return String(chars).intern()
        }
    }
}

/** The reason of a refresh, under the name SelfApiController gives it. */
typealias RefreshReason = UpdateReason

/**
 * handleRequest rethrows this type, so cancelling the calling coroutine still works.
 */
private typealias AbortException = kotlin.coroutines.cancellation.CancellationException

// What SelfApiController reads of the system: the app's name is a hidden string (empty here); no switch outside the
// settings turns the statistics off; folders are opened with a helper found on the PATH on Linux, as BaseInstaller's
// Linux form does.
private fun SystemInfo.osName(): String = AppSettings.getOsName()

/**
 * buildUserAgent begins with this value, followed by a space and the version.
 */
private fun SystemInfo.productName(): String = ""

/**
 * Taken from versionString as it stands.
 */
private fun SystemInfo.productVersion(): String = versionString

private fun SystemInfo.isEmbedded(): Boolean = false

/**
 * buildSystemInfo reports the inverse of this value.
 */
private fun SystemInfo.isTelemetryDisabled(): Boolean = false

/**
 * Only archiveLogs reads it, to choose the external helper over diagnostics.open.
 */
private fun SystemInfo.useExternalOpener(): Boolean = AppSettings.isLinux
