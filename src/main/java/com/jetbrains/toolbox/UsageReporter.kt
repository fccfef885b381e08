/*
 * Collects usage events and process performance figures, filters them against per-group rules,
 * buffers them, and uploads them in chunks. sendEvent, sendState and sendFlagEvent pass each event
 * through filterEvent. queueEvent then adds it as a JSON line to an in-memory buffer, which a
 * one-minute timer or flushEvents appends to the events file. The daily task fetches a remote XML
 * config and reloads the group rules when their bytes change. If the installation falls in the
 * sample, it reads the events file back, refilters it, posts it in chunks of 200, saves the
 * payload to the metrics file and truncates the events file. setEnabled starts and stops the
 * timers under stateLock, and eventsFileLock guards the buffer and the events file.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import com.jetbrains.toolbox.model.ToolboxSettings as AppSettings
import com.jetbrains.toolbox.model.CounterEvent
import com.jetbrains.toolbox.model.EventGroup
import com.jetbrains.toolbox.model.GroupFilter
import com.jetbrains.toolbox.model.LocalEntry
import com.jetbrains.toolbox.model.MetricsChunk
import com.jetbrains.toolbox.model.MetricsReport
import com.jetbrains.toolbox.model.ProjectEntry
import com.jetbrains.toolbox.model.ProviderDetails
import com.jetbrains.toolbox.model.StateEvent
import com.jetbrains.toolbox.model.ToolboxVersion
import com.jetbrains.toolbox.model.UsageEvent
import com.jetbrains.toolbox.JsonUtils.asJsonObject
import com.jetbrains.toolbox.JsonUtils.emptyObject as emptyJsonObject
import com.jetbrains.toolbox.JsonUtils.toJsonObject
import com.jetbrains.toolbox.JsonUtils.toJsonObject as jsonObjectOf
import com.jetbrains.toolbox.JsonUtils.toJsonPrimitive as jsonValue
import com.jetbrains.toolbox.RuleMatcher.findViolations as ignoredFields
import com.jetbrains.toolbox.RuleMatcher.getRulesById as groupFilters
import com.jetbrains.toolbox.RuleMatcher.isAllowed
import com.jetbrains.toolbox.RuleMatcher.merge as resolveFilter
import com.jetbrains.toolbox.RuleMatcher.parseWhitelist as parseFilterConfig
import com.sun.management.OperatingSystemMXBean
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.management.ManagementFactory
import java.lang.management.MemoryUsage
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.withLock
import kotlin.math.absoluteValue
import org.tinylog.kotlin.Logger
import org.w3c.dom.Element

/**
 * installationId feeds the sampling bucket in isInSample and the uploaded report. eventsPath holds
 * one JSON event per line, metricsPath holds the last uploaded payload, httpClient opens the
 * network clients and contextProvider supplies the current settings.
 */
class UsageReporter(
    private val installationId: String,
    val eventsPath: String,
    private val metricsPath: String,
    private val httpClient: TaskRunner,
    internal val contextProvider: SettingsStore
) {
    /**
     * Replaced after every flush because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private var flushTimer = Timer(strings[126], true)
    private val eventsFile = File(eventsPath)
    private val metricsFile = File(metricsPath)
    /**
     * Gates queueEvent and sendMetrics. setEnabled writes it under stateLock, and queueEvent reads
     * it without the lock.
     */
    internal var enabled = false
    /**
     * Makes sendInitialCounters emit at most once per instance.
     */
    private var initialSent = false
    /**
     * Set by fetchConfig from an attribute of the config element, then used by sendMetrics as the
     * request address.
     */
    private var version = ""
    /**
     * Rules keyed by group id. filterEvent drops every event whose group is not a key, so an empty
     * map drops all filtered events.
     */
    private var groupStates: Map<String, GroupFilter> = emptyMap()
    /**
     * Default rules, merged with each group's own rules in filterEvent.
     */
    private var settings = GroupFilter()
    /**
     * True only after a successful config fetch that admits this installation and gives a
     * non-empty version. A failed fetch of either document resets it to false.
     */
    private var hasUpdate = false
    /**
     * All three timers are daemon timers, so they never keep the JVM alive. setEnabled recreates
     * them whenever reporting is turned off.
     */
    internal var hourlyTimer = Timer(strings[84], true)
    private var sampleTimer = Timer(strings[32], true)
    internal var lastCheck = Instant.EPOCH
    private var dailyTimer = Timer(strings[117], true)
    /**
     * Starts at EPOCH, so the first non-empty call to reportLocalEntries always runs a full
     * rescan.
     */
    private var lastLocalScan = Instant.EPOCH
    /**
     * Absolute directories already reported since the last daily reset, so repeated calls do not
     * resend the same installation.
     */
    private var scannedPaths = mutableSetOf<String>()
    /**
     * Starts at EPOCH, so the first non-empty reportProjectEntries call always reports.
     */
    private var lastProjectScan = Instant.EPOCH
    /**
     * Starts at EPOCH, so the first reportPerformance call always logs.
     */
    private var lastPerformanceSample = Instant.EPOCH
    private val startTime = Instant.now()
    /**
     * Newline-terminated JSON lines not yet written to disk. Read and written only under
     * eventsFileLock.
     */
    private var pendingEvents = ""
    /**
     * Serialises writes of the metrics payload.
     */
    private val metricsFileLock = ReentrantLock()
    private val eventsFileLock = ReentrantLock()
    /**
     * Guards enabled and the timer swap in setEnabled, and the enabled check in reportAndFlush.
     */
    internal val stateLock = ReentrantLock()
    /**
     * True while a flush task is pending on flushTimer, so queueEvent schedules at most one flush
     * per batch.
     */
    private val flushScheduled = AtomicBoolean(false)
    /**
     * System CPU load samples taken by sampleMemory and averaged by reportPerformance and
     * sendPerformanceSummary.
     */
    private val cpuLoadHistory = RingHistory<Double>(200)
    private val heapHistory = RingHistory<MemoryUsage>()
    private val nonHeapHistory = RingHistory<MemoryUsage>()
    private val osBean = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
    private val memoryBean = ManagementFactory.getMemoryMXBean()
    /**
     * Content hash of the rule bytes last parsed. fetchGroupSettings reparses only when a download
     * hashes differently.
     */
    private var settingsHash: Int = 0

    /**
     * Publishes this installation as the shared deviceId, then enables reporting before the rules
     * are loaded. Session events still get through because sendRawEvent skips filtering. If
     * reading or parsing the bundled rule resource throws, the error is logged and groupStates
     * stays empty, so sendEvent and sendState drop everything until fetchGroupSettings loads
     * rules.
     */
    init {
        deviceId = installationId
        try {
            setEnabled(contextProvider.settings.statistics.enabled)
            val b = javaClass.getResourceAsStream(strings[4]).use { it.readAllBytes() }
            val config = parseFilterConfig(b)
            groupStates = groupFilters(config)
            settings = config.defaultFilter ?: GroupFilter()
            // Recording the bundled hash lets fetchGroupSettings skip a remote copy with identical
            // bytes.
            settingsHash = b.contentHashCode()
        } catch (e: Throwable) {
            Logger.error(strings[124])
        }
    }

    /**
     * Largest number of events placed in one MetricsChunk.
     */
    private val chunkSize = 200

    /**
     * First run one hour after enabling, then repeated with a one-hour fixed delay.
     */
    private fun startHourlyTimer() {
        hourlyTimer.schedule(LockedCancelTask(this), 3600000L, 3600000L)
    }

    /**
     * Samples CPU and memory every five minutes at a fixed rate, starting five minutes after
     * enabling.
     */
    private fun startPeriodicSampling() {
        sampleTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                sampleMemory()
            }
        }, 300000L, 300000L)
    }

    /**
     * First report 15 seconds after enabling, then once every 24 hours at a fixed rate.
     */
    private fun startDailyTask() {
        dailyTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                reportAndFlush()
            }
        }, 15000L, 86400000L)
    }

    private fun resolveVersion(version: String) =
        if (!PlatformInfo.isMacOs) {
            version
        } else
            ignoredFields(
                resolveFilter(groupStates[ProjectEntryGroup.OS_DETAILS_GROUP.id], settings),
                jsonObjectOf(strings[121] to version)
            ).let {
                if (it == listOf(strings[121]))
                    strings[0]
                else
                    version
            }

    /**
     * Only the transition from off to on creates the events file and starts the session events and
     * the timers, so a second call with true schedules nothing twice. Turning off truncates the
     * events file and cancels the three periodic timers. Events still in pendingEvents are not
     * discarded here.
     */
    fun setEnabled(enabled: Boolean) {
        stateLock.lock()
        try {
            if (!this.enabled && enabled) {
                // Creates the parent directory (a single level through mkdir) and the file when
                // missing. A failure is only logged, and reporting is still enabled.
                if (!eventsFile.exists() && (!eventsFile.parentFile.isDirectory && !eventsFile.parentFile.mkdir() || !eventsFile.createNewFile()))
                    Logger.error(strings[88])
                // Must be true before startSessionEvents runs, because queueEvent returns early
                // while reporting is disabled.
                this.enabled = true
                startSessionEvents()
                startPeriodicSampling()
                startDailyTask()
                startHourlyTimer()
            }
            this.enabled = enabled
            if (!this.enabled) {
                clearEventsFile()
                sampleTimer.cancel()
                dailyTimer.cancel()
                hourlyTimer.cancel()
                // Fresh timers let a later call with true schedule tasks again.
                sampleTimer = Timer(strings[32], true)
                dailyTimer = Timer(strings[117], true)
                hourlyTimer = Timer(strings[84], true)
            }
        } finally {
            stateLock.unlock()
        }
    }

    /**
     * Merges the group's rules with the default through resolveFilter and checks the event name
     * with isAllowed. It then strips every field that ignoredFields reports, logging each one with
     * the ignore prefix. The same event object is returned with its data replaced, or null when
     * the group is unknown or the name is rejected. Example: data {a, b} where a is reported gives
     * data {b}.
     */
    internal fun filterEvent(
        event: UsageEvent, ignore: String = strings[110]
    ): UsageEvent? {
        val group = event.group.id
        if (group in groupStates) {
            val filter = resolveFilter(groupStates[group], settings)
            val name = event.content.name
            if (isAllowed(filter, name)) {
                for ((k, v) in ignoredFields(filter, event.content.data)) {
                    // log ignored fields
                    Logger.info(ignore + strings[94] + k + strings[72] + v + strings[100] + group + strings[20] + name + "'")
                    // Rebuilds the data without key k, so each reported field is removed in turn.
                    event.content.data = toJsonObject(event.content.data.filterKeys { it != k })
                }
                return event
            }
            Logger.info(ignore + strings[57] + group + strings[44] + name + strings[92])
        } else {
            Logger.info(ignore + strings[38] + group + strings[65] + groupStates.keys.joinToString() + ')')
        }
        return null
    }

    /**
     * Stored lines are refiltered with the current rules, so rules loaded after an event was
     * queued still apply before upload. Blank lines are skipped, and a line that fails to decode
     * is logged and skipped without stopping the others.
     */
    internal fun readPendingEvents(): List<UsageEvent> = eventsFile.readLines().flatMap { line ->
        if (line.isNotEmpty()) {
            try {
                listOfNotNull(
                    filterEvent(
                        AppSettings.json.decodeFromJsonElement(UsageEvent.serializer(), JsonSupport.parse(line)),
                        strings[36]
                    )
                )
            } catch (e: Throwable) {
                Logger.error(e, strings[90] + line + ' ' + e.message)
                listOf<UsageEvent>()
            }
        } else {
            listOf<UsageEvent>()
        }
    }

    /**
     * With an empty buffer it returns without touching the timer or the flag. Otherwise it appends
     * the buffer and resets the flag, so the next queued event schedules a new flush.
     */
    fun flushEvents() {
        eventsFileLock.lock()
        try {
            if (pendingEvents.isEmpty()) {
                return
            } else {
                eventsFile.appendText(pendingEvents)
                pendingEvents = ""
                flushTimer.cancel()
                // the next event queued schedules the next flush, on a new timer
                flushTimer = Timer(strings[126], true)
                flushScheduled.set(false)
            }
        } finally {
            eventsFileLock.unlock()
        }
    }

    /**
     * Overwrites the metrics file with the payload, keeping only the latest upload.
     */
    private fun writeMetrics(metrics: JsonObject) {
        metricsFileLock.lock()
        try {
            metricsFile.writeText(JsonSupport.print(metrics))
        } finally {
            metricsFileLock.unlock()
        }
    }

    /**
     * Wraps the data as a counter event. version is stored in the event group, and nothing is
     * queued if filterEvent rejects the event.
     */
    fun sendEvent(group: String, event: String, data: JsonObject = emptyJsonObject(), version: String = "") {
        val usageEvent = UsageEvent(
            EventGroup(group, version),
            CounterEvent(event, data)
        )
        val filtered = filterEvent(usageEvent)
        if (filtered != null)
            queueEvent(filtered)
    }

    /**
     * Same path as sendEvent, but the content is a state event.
     */
    fun sendState(group: String, state: String, data: JsonObject = emptyJsonObject(), version: String = "") {
        val usageState = UsageEvent(EventGroup(group, version), StateEvent(state, data))
        val filtered = filterEvent(usageState)
        if (filtered != null)
            queueEvent(filtered)
    }

    /**
     * Truncates the file rather than deleting it, so later flushes can keep appending. The
     * existence check runs outside the lock.
     */
    private fun clearEventsFile() {
        if (eventsFile.exists())
            eventsFileLock.withLock {
                eventsFile.writeText("")
            }
    }

    /**
     * sendPerformanceSummary ends with flushEvents, so the summary is already on disk before the
     * background job reads the events file. stateLock is held only while the job is launched, not
     * while it fetches or uploads.
     */
    fun reportAndFlush() {
        sendPerformanceSummary()
        stateLock.withLock {
            if (enabled) {
                BackgroundTasks.launch {
                    fetchConfig()
                    if (hasUpdate) {
                        buildMetricsChunks()?.let { sendMetrics(it) }
                    }
                }
            }
        }
    }

    // the hourly task's upload (TimerResetCoroutine)
    internal suspend fun sendMetricsIfUpdated() {
        // Unlike reportAndFlush, this records no summary and skips the enabled check; sendMetrics
        // checks enabled itself.
        fetchConfig()
        if (hasUpdate) {
            buildMetricsChunks()?.let { sendMetrics(it) }
        }
    }

    /**
     * For each watched setting, sends one flag state in the settings group when the value changed
     * or forced is true. Values are reduced to booleans. The script location counts as on when it
     * is non-empty. The install location counts as on when it is non-empty and differs from the
     * default.
     */
    fun reportSettingsChanges(newSettings: AppSettings, oldSettings: AppSettings, forced: Boolean = false) {
        if (forced || (oldSettings.updates.automatic != newSettings.updates.automatic)) {
            sendFlagEvent(
                group = ProjectEntryGroup.SETTINGS_GROUP.id,
                event = strings[109],
                field = strings[105],
                state = newSettings.updates.automatic
            )
        }

        if (forced || (oldSettings.proxy.enabled != newSettings.proxy.enabled)) {
            sendFlagEvent(
                group = ProjectEntryGroup.SETTINGS_GROUP.id,
                event = strings[86],
                field = strings[70],
                state = newSettings.proxy.enabled
            )
        }

        if (forced || (oldSettings.shellScripts.location != newSettings.shellScripts.location)) {
            sendFlagEvent(
                group = ProjectEntryGroup.SETTINGS_GROUP.id,
                event = strings[86],
                field = strings[30],
                state = newSettings.shellScripts.location.isNotEmpty()
            )
        }

        // keptVersions 1 reports off, and 3 reports on.
        if (forced || newSettings.keptVersions != oldSettings.keptVersions) {
            sendFlagEvent(
                group = ProjectEntryGroup.SETTINGS_GROUP.id,
                event = strings[86],
                field = strings[13],
                state = newSettings.keptVersions > 1
            )
        }

        if (forced || oldSettings.runAtLogin != newSettings.runAtLogin) {
            sendFlagEvent(
                group = ProjectEntryGroup.SETTINGS_GROUP.id,
                event = strings[86],
                field = strings[24],
                state = newSettings.runAtLogin
            )
        }

        if (forced || (oldSettings.notifications.enabled != newSettings.notifications.enabled)) {
            sendFlagEvent(
                group = ProjectEntryGroup.SETTINGS_GROUP.id,
                event = strings[86],
                field = strings[45],
                state = newSettings.notifications.enabled
            )
        }

        val localFolder = newSettings.installLocation
        if (forced || oldSettings.installLocation != localFolder) {
            sendFlagEvent(
                group = ProjectEntryGroup.SETTINGS_GROUP.id,
                event = strings[86],
                field = strings[135],
                state = localFolder.isNotEmpty() && localFolder != InstallPaths.defaultLocation()
            )
        }

        // These two send a state with empty data, so only the fact of a change is recorded, not
        // the new value.
        if (forced || oldSettings.shellScripts.enabled != newSettings.shellScripts.enabled) {
            sendState(
                group = ProjectEntryGroup.SETTINGS_GROUP.id,
                state = strings[9],
                data = jsonObjectOf()
            )
        }

        if (forced || oldSettings.plugins.enabled != newSettings.plugins.enabled) {
            sendState(
                group = ProjectEntryGroup.SETTINGS_GROUP.id,
                state = strings[73],
                data = jsonObjectOf()
            )
        }
    }

    /**
     * Entries are reported once per directory until the daily reset. The reset happens only when
     * more than 24 hours have passed and the list is non-empty. The three count events and the new
     * lastLocalScan follow only a reset, so counts computed on other calls are discarded.
     */
    fun reportLocalEntries(localEntries: List<LocalEntry>) {
        var arePathsCleared = false
        if (Instant.now().isAfter(lastLocalScan.plusMillis(86400000L))) {
            if (localEntries.isNotEmpty()) {
                scannedPaths.clear()
                arePathsCleared = true
            }
        }

        var ideCount = 0
        var remoteDevCount = 0
        var toolboxCount = 0

        // Directories already in scannedPaths are skipped entirely and also left out of the three
        // counts.
        localEntries.forEach {
            if (!scannedPaths.contains(it.installation.directory.absolutePath)) {
                val installationDetails = it.details
                val providerDetails = it.providerDetails ?: ProviderDetails()

                val tbVersion = providerDetails.toolbox.version

                // IDE entry
                val ide = installationDetails.ide?.buildNumber
                // A null or empty IDE build number marks the IDE as absent and leaves ideCount
                // unchanged.
                val hadIdeDetails = !ide.isNullOrEmpty()
                val idePresence = if (!hadIdeDetails) {
                    strings[62]
                } else {
                    ideCount++
                    strings[91]
                }
                // remote dev entry
                val rde = providerDetails.remoteDevVersion
                val hadRdeDetails = !rde.isNullOrEmpty()
                val rdePresence = if (!hadRdeDetails) {
                    strings[62]
                } else {
                    remoteDevCount++
                    strings[91]
                }
                // TB entry
                if (ToolboxVersion(version = strings[53], build = 10000).accepts(tbVersion)) {
                    toolboxCount++
                }

                // Empty when no source is known, and sent as the absent marker in that case.
                val additionalData = providerDetails.toolbox.source?.name ?: ""

                val data = buildJsonObject {
                    put(strings[120], it.product.code)
                    put(strings[123], it.product.version)
                    put(strings[48], if (additionalData.isEmpty()) strings[62] else additionalData)
                    put(strings[21], if (providerDetails.isRemote) strings[39] else strings[55])
                    put(strings[113], idePresence)
                    put(strings[1], rdePresence)
                    put(strings[131], if (it.isExternal) strings[141] else strings[34])
                    // The version label is sent only for entries that are not external.
                    if (!it.isExternal) {
                        put(strings[68], tbVersion.label.lowercase(Locale.getDefault()))
                    }
                    if (installationDetails.ide?.version != null) {
                        put(strings[95], installationDetails.ide?.version)
                    }
                }

                sendState(
                    ProjectEntryGroup.COMMON_STATES_GROUP.id,
                    strings[112],
                    data
                )

                // Marked only after sending, so the same directory appearing again later in the
                // list or in a later call is skipped.
                scannedPaths.add(it.installation.directory.absolutePath)
            }
        }

        // Example: three new entries, two with IDE build numbers, give an IDE flag that is on with
        // amount 2.
        if (arePathsCleared) {
            sendFlagEvent(
                group = ProjectEntryGroup.SETTINGS_GROUP.id,
                event = strings[144],
                field = strings[49],
                state = ideCount > 0,
                amount = ideCount
            )

            sendFlagEvent(
                group = ProjectEntryGroup.SETTINGS_GROUP.id,
                event = strings[18],
                field = strings[129],
                state = remoteDevCount > 0,
                amount = remoteDevCount
            )

            sendFlagEvent(
                group = ProjectEntryGroup.SETTINGS_GROUP.id,
                event = strings[18],
                field = strings[147],
                state = toolboxCount > 0,
                amount = toolboxCount
            )

            lastLocalScan = Instant.now()
        }
    }

    /**
     * Reports at most once per 24 hours. An empty list neither reports nor moves lastProjectScan,
     * so the next non-empty call reports right away.
     */
    fun reportProjectEntries(projectEntries: List<ProjectEntry>) {
        if (Instant.now().isAfter(lastProjectScan.plusMillis(86400000L)) &&
            projectEntries.isNotEmpty()
        ) {
            // All counts are sent as strings. Example: five entries with two favourites send five
            // and two.
            val data = jsonObjectOf(

                strings[35] to projectEntries
                    .size.toString(),

                strings[12] to projectEntries
                    .count { it.project.isFavorite }.toString(),

                strings[76] to contextProvider.settings.projectRoots
                    .size.toString(),

                strings[97] to projectEntries
                    .count { it.project.workspace.isNotEmpty() }.toString()
            )

            sendState(ProjectEntryGroup.COMMON_STATES_GROUP.id, strings[69], data)
            lastProjectScan = Instant.now()
        }
    }

    /**
     * amount is included only when state is true and amount is given, so a zero count, which
     * always comes with state false, sends no amount. The event goes through sendState and is
     * therefore filtered.
     */
    fun sendFlagEvent(group: String, event: String, field: String, state: Boolean, amount: Int? = null) {
        val data = buildJsonObject {
            put(strings[61], field)
            put(
                strings[41],
                jsonValue(if (state) strings[128] else strings[19])
            )
            if (state && amount != null)
                put(
                    strings[11],
                    amount.toString()
                )
        }
        sendState(
            group = group,
            state = event,
            data = data
        )
    }

    /**
     * Serialises the event to one JSON line under eventsFileLock, so it cannot interleave with
     * flushEvents. Only the first event after a flush schedules a write, 60 seconds later, and the
     * events that follow join the same batch.
     */
    private fun queueEvent(event: UsageEvent) {
        if (!enabled) {
            return
        }
        eventsFileLock.withLock {
            val encodedEvent = AppSettings.json.encodeToString(UsageEvent.serializer(), event)
            pendingEvents += encodedEvent + "\n"
            // if not flushed, schedule a task to flush
            if (!flushScheduled.get()) {
                flushTimer.schedule(object : TimerTask() {
                    override fun run() {
                        flushEvents()
                    }
                }, 60000L)
                flushScheduled.set(true)
            }
        }
    }

    /**
     * Skips filterEvent and sends a state with no data and an empty version.
     */
    private fun sendRawEvent(group: String, name: String) {
        queueEvent(
            UsageEvent(
                EventGroup(group, ""),
                StateEvent(name)
            )
        )
    }

    /**
     * The client is closed through use once the request returns, whether it succeeds or fails.
     */
    internal suspend fun fetch(url: String): Pair<RequestResult, ByteArray> {
        val downloader = Downloader(contextProvider)
        val client = httpClient.openClient(strings[134], Visibility.HIDDEN)
        val response = client.use { downloader.request(url, null, 1048576L, client) }
        return response
    }

    /**
     * Reads the first element with the config tag. It takes the upload address into version, the
     * sampling percentage, and a base for the rules address, then fetches the rules. A non-numeric
     * percentage throws and is caught, setting hasUpdate to false. With no matching element,
     * hasUpdate keeps its previous value.
     */
    internal suspend fun fetchConfig() {
        val (status, bytes) = fetch(strings[130])
        if (status is RequestFailure) {
            Logger.error(strings[14] + status.reason)
            hasUpdate = false
            return
        }
        val factory = DocumentBuilderFactory.newInstance()
        // the config comes from the network, so external entities are not resolved
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.isExpandEntityReferences = false
        val builder = factory.newDocumentBuilder()
        try {
            val document = ByteArrayInputStream(bytes).use { builder.parse(it) }
            val nodes = document.getElementsByTagName(strings[108])
            for (index in 0..nodes.length) {
                val node = nodes.item(index)
                if (node is Element) {
                    version = node.getAttribute(strings[80])
                    val percent = node.getAttribute(strings[111]).toInt()
                    // Both conditions must hold: the installation's bucket is below the
                    // percentage, and an upload address is present.
                    hasUpdate = isInSample(percent) && version.isNotEmpty()
                    fetchGroupSettings(node.getAttribute(strings[125]) + strings[116])
                    // Only the first matching element is used.
                    return
                }
            }
        } catch (e: Throwable) {
            Logger.error(e, strings[23] + (e.message ?: strings[52]))
            hasUpdate = false
        }
    }

    /**
     * A download failure clears hasUpdate, so the pending upload is skipped. A parse failure only
     * logs and keeps the previous rules and hasUpdate.
     */
    internal suspend fun fetchGroupSettings(url: String) {
        val (status, bytes) = fetch(url)
        if (status is RequestFailure) {
            Logger.error(strings[143] + status.reason)
            hasUpdate = false
            return
        }
        try {
            // Equal hashes mean the bytes match the rules already loaded, so parsing is skipped.
            if (settingsHash != bytes.contentHashCode()) {
                val config = parseFilterConfig(bytes)
                groupStates = groupFilters(config)
                settings = config.defaultFilter ?: GroupFilter()
                settingsHash = bytes.contentHashCode()
            }
        } catch (e: Throwable) {
            Logger.error(e, strings[17] + (e.message ?: strings[67]))
        }
    }

    /**
     * Example: 450 events give starts 0, 200 and 400, so chunks of 200, 200 and 50. With 400
     * events the start 400 yields an empty sublist, which is skipped. Returns null when there is
     * nothing to send.
     */
    private fun buildMetricsChunks(): MetricsReport? {
        val pendingEvents = readPendingEvents()

        if (pendingEvents.isEmpty()) return null

        val chunks = mutableListOf<MetricsChunk>()

        for (i in 0..pendingEvents.size step chunkSize) {
            // take sublist between i and i + chunkSize or until the end of the list
            val chunk = pendingEvents.subList(i, minOf(i + chunkSize, pendingEvents.size))

            if (chunk.isNotEmpty()) {
                chunks.add(MetricsChunk(chunk))
            }
        }

        if (chunks.isEmpty()) return null

        return MetricsReport(
            strings[51],
            strings[33],
            installationId,
            chunks
        )
    }

    /**
     * Posts the report as JSON to the address held in version. A failed request logs its body when
     * one came back. Whatever the status, the payload is then saved to the metrics file and the
     * events file is truncated.
     */
    internal suspend fun sendMetrics(metrics: MetricsReport) {
        if (!enabled) {
            return
        }
        val downloader = Downloader(contextProvider)
        val client = httpClient.openClient(strings[56], Visibility.HIDDEN)
        val metricsJson = asJsonObject(AppSettings.json.encodeToJsonElement(MetricsReport.serializer(), metrics))

        val (status, response) = client.use { downloader.request(version, null, 1048576L, client, metricsJson) }
        if (status is RequestFailure && response.isNotEmpty()) {
            Logger.error(strings[77] + String(response, Charsets.UTF_8))
        }
        writeMetrics(metricsJson)
        clearEventsFile()
    }

    /**
     * The hash is reduced to a bucket from 0 to 99 and admitted when below percent. Bucket 42
     * passes at 50 and fails at 40, and 100 admits every bucket from 0 to 99.
     */
    private fun isInSample(percent: Int): Boolean {
        if (percent == 0) return false
        return (installationId.hashCode().absoluteValue % 100) < percent
    }

    /**
     * Each counter group and each state group gets one raw event, with different names for the two
     * kinds. initialSent is set even when queueEvent dropped the events because reporting was off.
     */
    fun sendInitialCounters(counters: List<String>, states: List<String>) {
        if (!initialSent) {
            counters.forEach { counter ->
                sendRawEvent(counter, strings[98])
            }

            states.forEach { state ->
                sendRawEvent(state, strings[5])
            }
            initialSent = true
        }
    }

    /**
     * Sends one raw event for every group of both enums, marking the start of a session.
     */
    private fun startSessionEvents() {
        AnalyticsGroups.values().forEach {
            sendRawEvent(it.id, strings[64])
        }

        ProjectEntryGroup.values().forEach {
            sendRawEvent(it.id, strings[145])
        }
    }

    /**
     * With cpuOnly true, only CPU load is recorded. Memory usage is added only when the bean
     * returns a value.
     */
    private fun sampleMemory(cpuOnly: Boolean = false) {
        cpuLoadHistory.add(osBean.systemCpuLoad)
        if (cpuOnly) return
        memoryBean.heapMemoryUsage?.let { heapHistory.add(it) }
        memoryBean.nonHeapMemoryUsage?.let { nonHeapHistory.add(it) }
    }

    /**
     * Samples on every call, but logs at most once a minute unless onQuit is set. An empty history
     * averages to NaN in Kotlin, and that NaN is what gets logged.
     */
    fun reportPerformance(cpuOnly: Boolean, onQuit: Boolean) {
        sampleMemory(cpuOnly)
        if (Instant.now()
                .isAfter(lastPerformanceSample.plusMillis(60000L)) || onQuit
        ) {
            lastPerformanceSample = Instant.now()
            Logger.info(
                strings[148] + formatCpuTime(
                    cpuLoadHistory.values().filterNot { it.isNaN() }.average()
                ) + strings[82] + strings[101] + formatCpuTime(
                    osBean.processCpuTime.toDouble() / 1e9
                ) + strings[122] + osBean.systemLoadAverage
            )

            Logger.info(
                strings[106] + formatAverageGroupMemory(heapHistory.values()
                .map { it.used }.average()) + strings[114] + strings[3] + formatAverageGroupMemory(nonHeapHistory.values()
                    .map { it.used }.average()) + '.'
            )

            // The maximum is taken from the first sample only, after checking that both histories
            // are non-empty.
            if (heapHistory.values().isNotEmpty() && nonHeapHistory.values().isNotEmpty()) {
                Logger.info(
                    strings[138] + formatMemory(heapHistory.values()
                    .get(0).max) + strings[114] + strings[149] + formatMemory(nonHeapHistory.values()
                        .get(0).max) + '.'
                )
            }

            if (onQuit) {
                // Measured from construction of this reporter.
                val duration = Duration.between(startTime, Instant.now())
                val prettyDuration = formatDuration(duration)
                val durationString = duration.toDays()
                    .toString() + strings[133] + duration.toHoursPart() + strings[85] + duration.toMinutesPart() + strings[26] + duration.toSecondsPart() + strings[40]

                Logger.info(strings[7] + prettyDuration + strings[28] + durationString + ')')

                // On quit, sends a quit event and then the summary, which flushes both to disk at
                // once.
                sendEvent(
                    group = AnalyticsGroups.PERFORMANCE_GROUP.id,
                    event = strings[43],
                    data = jsonObjectOf()
                )

                sendPerformanceSummary()
            }
        }
    }

    /**
     * Sends CPU and memory events, then flushes right away, so the summary does not wait for the
     * 60-second flush timer.
     */
    internal fun sendPerformanceSummary() {
        val cpuTime = osBean.processCpuTime
        val cpuData = buildJsonObject {
            // NaN and -1.0 are dropped, because the JMX bean reports a negative load when it is
            // unavailable.
            put(
                strings[75],
                "${
                    formatCpuTime(cpuLoadHistory.values().filterNot {
                        it.isNaN() || it == -1.0
                    }.average())
                }%"
            )

            // processCpuTime is -1 when the platform does not support it, and then the field is
            // left out.
            if (cpuTime != -1L) {
                put(strings[78], formatCpuTime(cpuTime.toDouble() / 1e9))
            }
        }

        sendEvent(
            group = AnalyticsGroups.PERFORMANCE_GROUP.id,
            event = strings[150],
            data = cpuData
        )

        val memData = buildJsonObject {
            put(strings[54], formatAverageGroupMemory(heapHistory.values().map { it.used }.average(), compact = false))
            put(strings[29], formatAverageGroupMemory(nonHeapHistory.values().map { it.used }.average(), compact = false))
            // MemoryUsage reports -1 for an undefined maximum, so the first defined value is used
            // and the field is omitted if there is none.
            heapHistory.values().map { it.max }.firstOrNull { it != -1L }?.let {
                put(strings[79], formatMemory(it, compact = false))
            }
            nonHeapHistory.values().map { it.max }.firstOrNull { it != -1L }?.let {
                put(strings[103], formatMemory(it, compact = false))
            }
        }

        sendEvent(
            group = AnalyticsGroups.PERFORMANCE_GROUP.id,
            event = strings[142],
            data = memData
        )

        flushEvents()
    }

    /**
     * Delegates to RuleMatcher's number formatting.
     */
    private fun formatCpuTime(value: Double): String = with(RuleMatcher) { value.formatNumber() }

    private fun formatDuration(duration: Duration): String = with(RuleMatcher) { duration.formatDuration() }

    /**
     * compact is passed on as withSpace.
     */
    private fun formatMemory(bytes: Long, compact: Boolean = true): String = FileUtils.formatScaledSize(bytes.toDouble(), withSpace = compact)

    private fun formatAverageGroupMemory(bytes: Double, compact: Boolean = true): String = FileUtils.formatScaledSize(bytes, withSpace = compact)

    /**
     * Shared across all instances: the session id, the device id and the string table.
     */
    companion object {
        // string constants are stored encoded and decoded once at class load
        private val strings: Array<String> = Array(152) { "" }

        // The last twelve characters of a random UUID, fixed for the life of the process.
        val sessionId: String = UUID.randomUUID().toString().substring(24, 36)

        // the device the reporter records for; each event carries it
        @Volatile
        private var deviceId = ""

        // Returns the id from the most recently constructed reporter, or an empty value before any
        // exists.
        fun collectDeviceId(): String = deviceId

        // Builds the 152-entry table from two segments, each with its own key. The first chunk's
        // length comes from the triple. Every later chunk's length is the code of the character
        // just before it, which is skipped.
        private fun decodeStrings(): Array<String> {
            val table = Array(152) { "" }
            var index = 0
            // two encoded segments, each a run of length-prefixed chunks with its own key
            for ((data, firstLength, key) in listOf(Triple("", 11, 127), Triple("", 3, 65))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    table[index++] = unmaskChunk(key, prepareChunk(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) break
                    // That length character is consumed here, so pos then points at the start of
                    // the chunk data.
                    length = data[pos].code
                    pos++
                }
            }
            return table
        }

        // A single-character chunk gets an extra xor before the common unmasking.
        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x1e).toChar()
            return chars
        }

        // Each character is xored with the key combined with a mask picked by its position modulo
        // 7. The result is interned, so equal entries share one instance.
        private fun unmaskChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 19
                    1 -> 92
                    2 -> 38
                    3 -> 116
                    4 -> 50
                    5 -> 41
                    else -> 30
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
