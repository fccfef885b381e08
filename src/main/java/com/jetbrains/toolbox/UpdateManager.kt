/*
 * UpdateManager keeps the app's own update state and carries a chosen feed item from a
 * compatibility check through installation and launch of the new build. Signals from the tool
 * repository, settings and app context each reload the state through updateChecker, and a new
 * value is published on a state flow only when it differs. checkAndUpdate and handleItem both go
 * through processItem, which defers installItem until the task manager is idle; installItem then
 * hands off to prepareInstall. As a FeedItemFilter, it ignores any feed item without a
 * compatibility value. The companion holds the shared message table and the helpers that unpack
 * strings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import org.tinylog.kotlin.Logger
import java.util.concurrent.atomic.AtomicBoolean

class UpdateManager(
    private val toolRepository: ToolRepository,
    private val appContext: AppContext,
    private val fileManager: AppDirectoryManager,
    private val notifier: Notifier,
    private val taskRunner: TaskRunner,
    private val taskManager: TaskManager,
    private val settingsStore: SettingsStore,
    private val capabilityMap: CapabilityMap,
    private val analytics: StatisticsReporter,
    private val updateChecker: UpdateChecker,
    private val urlOpener: UiApi,
) : FeedItemFilter {
    /**
     * Each of the three sources triggers a full reload, so any tool, setting or context change
     * re-runs the update check.
     */
    init {
        toolRepository.getRefreshSignal().subscribe { refreshState() }
        settingsStore.changes().subscribe { refreshState() }
        appContext.changes().subscribe { refreshState() }
    }

    private val checking = AtomicBoolean(false)
    private val state: EventChannel<AppState> = EventChannel()
    /**
     * refreshState replaces this holder as a whole; hasPendingUpdate stays false until the first
     * reload returns a pending item.
     */
    private var current: StateHolder = StateHolder(isCheckEnabled = false, filtersOverrideJob = null, value = AppState())

    // Reloads the stored state and publishes it only when it changed
    internal suspend fun refreshState() {
        val previous = current.value
        current = updateChecker.checkForUpdate()
        // Only the value is compared, so a reload that changes just the pending item or the check
        // flag emits nothing.
        if (previous != current.value) {
            // The emitted state is derived fresh, with the current checking flag folded in.
            state.emit(getCurrentState())
        }
    }

    /**
     * This process's id, sent to the new build as its last base launch argument.
     */
    private fun getProcessId() = ProcessHandle.current().pid()

    fun getState(): StateFlow<AppState> {
        return state.asStateFlow()
    }

    fun getCurrentState(): AppState {
        return current.value.stateFlowValue(checking.get())
    }

    fun hasPendingUpdate() = current.filtersOverrideJob != null

    suspend fun checkAndUpdate(automaticUpdate: Boolean) {
        if (!hasPendingUpdate()) {
            return;
        }
        // The pending item is read once into a local, so the rest of this call works on one
        // snapshot even if a reload swaps the holder.
        val update = current.filtersOverrideJob

        if (update == null) {
            Logger.debug(messages[0].toString())
            // A missing item is reported to the user only for a manual request; automatic runs
            // just log it.
            if (!automaticUpdate) {
                reportError(messages[35])
            }
            return
        }

        processItem(update, automaticUpdate)
    }

    override fun isIgnored(item: FeedItem): Boolean {
        return !isSupported(item.compatibility)
    }

    /**
     * Items handled from the feed always count as manual, so failures reach the user.
     */
    override suspend fun handleItem(item: FeedItem) = processItem(item, false)

    private suspend fun processItem(update: FeedItem, automaticUpdate: Boolean) {
        // The flag is true when compatibility is non-null; a null value reports an error and
        // nothing is queued.
        val ignoreState = isSupported(update.compatibility)
        if (!ignoreState) {
            val message = messages[16]
            reportError(message)
            return
        }

        Logger.info("${messages[2]}${update.version}")
        taskManager.runWhenIdle { installItem(update, automaticUpdate) }
    }

    private suspend fun installItem(feedItem: FeedItem, automatic: Boolean) {
        val progress = taskRunner.startProgress(messages[41], ProgressMode.INDETERMINATE)
        val spec = fileManager.resolveChannelDir(messages[11], messages[30])
        val channel = ToolInstallState(false, spec, messages[18], messages[6], true)
        // The start stage is tied to the progress id, so the failure or cancel stages below can be
        // matched to the same run.
        analytics.reportBuildStage(messages[1], progress.id, feedItem.build, null, automatic)
        try {
            val installation = appContext.updateChannel(
                { feedItem },
                channel,
                progress,
                emptyList()
            ).getOrThrow()
            prepareInstall(installation, automatic)
        } catch (t: Throwable) {
            Logger.error(t, "${messages[38]}${feedItem.title}${messages[34]}")
            // A cancelled run records its own stage and sends no error notice; any other failure
            // is recorded and notified, with a fallback message when the throwable has none.
            if (progress.isCancelled()) {
                analytics.reportBuildStage(messages[20], progress.id, feedItem.build, messages[33], automatic)
            } else {
                analytics.reportBuildStage(messages[31], progress.id, feedItem.build, messages[28], automatic)
                reportError(t.message ?: messages[3])
            }
        } finally {
            // The progress is finished on success, failure and cancellation alike.
            progress.finish()
        }
    }

    private suspend fun prepareInstall(entry: ToolInstallation, automatic: Boolean) {
        Logger.debug(messages[43])
        val launcher = appContext.findLauncher(entry)
        // With no launcher, the download is kept but nothing is started.
        if (launcher == null) {
            Logger.debug("${messages[4]}$entry${messages[12]}")
            reportError("${messages[13]}${entry.item.displayName}")
            return
        }

        var extraArgs: List<String> = listOf(messages[29], messages[8], messages[40], getProcessId().toString())
        // On macOS two more arguments carry the canonical path of the app's parent directory.
        if (PlatformInfo.isMacOs()) {
            val path = ToolboxPaths.instance.getParentDir()
            Logger.info("${messages[25]}$path")
            extraArgs = extraArgs.plus(messages[23]).plus(path.getCanonicalPath())
        }

        try {
            launcher.launch(extraArgs)
            Logger.info(messages[21])
            // urlOpener runs only after a launch that did not throw; a throw from either call is
            // logged and notified.
            urlOpener.run()
        } catch (t: Throwable) {
            Logger.info(t, "${messages[7]}${t.message}")
            reportError(t.message ?: messages[26])
        }
    }

    /**
     * Every user-facing error shares one prefix.
     */
    private suspend fun reportError(message: String) = notifier.notifyError("${messages[36]}$message")

    /** The app's own builds among the feed's: left out of the tool list and offered as the app's update. */
    object ignoreFilter {
        // The app's own application type; the original's is a hidden string
        private const val APP_TYPE = ""

        fun matches(applicationType: String): Boolean = applicationType == APP_TYPE

        fun accepts(applicationType: String): Boolean = matches(applicationType)
    }

    companion object {
        /**
         * There are 44 slots, the same count initStrings produces; code above reads them by fixed
         * index.
         */
        private val messages = Array(44) { "" }

        /**
         * Support means only that a compatibility value is present.
         */
        fun isSupported(compatibility: String?): Boolean = compatibility != null

        // Unpacks two length-prefixed string tables, each with its own key
        private fun initStrings(): Array<String> {
            val result = arrayOfNulls<String>(44)
            var count = 0
            var data = ""
            var key = 69
            var length = '('.code
            var index = -1
            while (true) {
                // Each record is one length character followed by that many characters; the
                // increment steps past the length character. The first table's first length comes
                // from the character '(' (code 40), so its first record spans indexes 0 to 39 and
                // index 40 holds the next length.
                index++
                result[count++] = decrypt(key, toChars(data.substring(index, index + length)))
                index += length
                if (index < data.length) {
                    length = data[index].code
                    continue
                }
                // After the first table ends, the loop restarts once on a second table with key 74
                // and a first length of 47, then stops.
                if (key == 74) {
                    break
                }
                data = ""
                key = 74
                length = '/'.code
                index = -1
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Single-character records get one extra XOR before the shared decoding.
                chars[0] = (chars[0].code xor 0x75).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with the position modulo 7, so a character at position 9 takes
                // the mask for remainder 2.
                val mask = when (index % 7) {
                    0 -> 65
                    1 -> 87
                    2 -> 2
                    3 -> 105
                    4 -> 10
                    5 -> 67
                    else -> 117
                }
                // Each character is XORed with the key combined with the positional mask.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
