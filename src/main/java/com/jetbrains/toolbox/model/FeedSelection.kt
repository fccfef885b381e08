/*
 * Groups the installations of one tool channel, tracks which one is current, and runs incoming
 * feed items through an UpdateFilter to settle on one accepted update plus a list of skipped ones.
 * Call navigateToState before setChannelSettings, because setChannelSettings reads current through
 * getCurrent and getCurrentUpdate. The filter must also exist before offer, registerFilterVersion,
 * resolve or toViewModel runs. considerCandidate feeds offer, updateGraph attaches a path to the
 * accepted update, and resolve turns the outcome into a ChannelItem. toViewModel gathers all of
 * this state into one FeedSelectionModel, which equals and hashCode also rely on.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.json.JsonObject
import com.jetbrains.toolbox.model.ApplicationInfo
import com.jetbrains.toolbox.ChannelItem
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.FilterResult
import com.jetbrains.toolbox.GraphNode
import com.jetbrains.toolbox.ItemMatcher
import com.jetbrains.toolbox.JsonUtils
import com.jetbrains.toolbox.ModelMapper
import com.jetbrains.toolbox.PendingUpdates
import com.jetbrains.toolbox.ToolInstallState
import com.jetbrains.toolbox.ToolInstallation
import com.jetbrains.toolbox.UpdateFilter
import com.jetbrains.toolbox.UpdatePath
import com.jetbrains.toolbox.VersionHistory
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

class FeedSelection(
    private val selectedItem: ToolInstallation
)
{
    /**
     * Fixed by the constructor's installation; addItem accepts only installations whose install
     * state equals this one.
     */
    private val channelInfo: ToolInstallState = selectedItem.installState

    // Set when the channel settings could not be applied
    private var failed = false

    private var status = ToolStatus.UNKNOWN

    /**
     * Known build versions keyed by rank; addItem and considerCandidate overwrite entries, while
     * setChannelSettings and registerFilterVersion only add missing ranks.
     */
    private val itemsById: MutableMap<Int, BuildVersion> = LinkedHashMap()

    // Installations registered for this channel
    private val items: MutableList<ToolInstallation> = ArrayList()

    /**
     * Runs before the initializers declared below it, so addItem here can use only items and
     * itemsById; the constructor's installation always passes the state check and becomes
     * items[0].
     */
    init {
        addItem(selectedItem)
    }

    private var paused = false

    private var updated: Instant = Instant.EPOCH
    private var checked: Instant = Instant.EPOCH

    /**
     * Null until navigateToState runs; most readers dereference it with !!.
     */
    private var current: ToolInstallation? = null

    // Update accepted by the filter, if any
    private var updatable: FeedItem? = null

    /**
     * Assigned only in setChannelSettings; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var filter: UpdateFilter

    /**
     * Items the filter reported as SKIPPED, kept in offer order; resolve hands out the first.
     */
    private val skipped: MutableList<FeedItem> = ArrayList()

    /**
     * Sort key for the companion comparator.
     */
    private var openItemsPos = 0

    private var promoteUninstall = false

    /**
     * Stays true until addItem rejects an installation that has this channel key but another
     * install state; toViewModel reports a version change only after that.
     */
    private var initial = true

    private var channelSettings: ChannelSettings? = null

    private var settingsModel = SettingsModel()

    private var channelLastItem: ToolInstallation? = null

    private var skippedResult: FeedItem? = null

    private var graphPath: UpdatePath? = null

    /**
     * Ordered copy of the open installations, rebuilt by updateItems.
     */
    private val open: MutableList<ToolInstallation> = ArrayList()

    fun isPaused() = paused

    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    /**
     * The first accepted candidate wins, and later offers return at once. A SKIPPED result only
     * appends to skipped, so several skipped items can collect while no update is accepted.
     */
    private fun offer(update: FeedItem) {
        if (updatable != null) {
            return
        }
        // If the filter does not decline the current update, a candidate must be a different build
        // and rank strictly above it. Example: the current update has rank 10; a candidate with
        // the same build id and a matching version, or one of rank 10 or lower, is ignored.
        if (filter.check(current!!.update) != FilterResult.DECLINED) {
            val sameBuild = current?.update?.buildId == update.buildId &&
                update.buildVersion.matches(current!!.update.buildVersion)
            if (sameBuild || FeedItem.comparator().compare(update, current?.update) <= 0) {
                return
            }
        }
        // Results other than ACCEPTED or SKIPPED drop the candidate.
        when (filter.check(update)) {
            FilterResult.ACCEPTED -> updatable = update
            FilterResult.SKIPPED -> skipped.add(update)
            else -> return
        }
    }

    fun setPromoteUninstall(promoteUninstall: Boolean) {
        this.promoteUninstall = promoteUninstall
    }

    /**
     * Returns true when the item joins this selection, and its build version is then registered
     * under its rank.
     */
    fun addItem(item: ToolInstallation): Boolean {
        if (item.installState != channelInfo) {
            if (item.channelKey == getChannelKey()) {
                initial = false
            }
            return false
        }
        items.add(item)
        itemsById[item.update.versionId] = item.update.buildVersion
        return true
    }

    /**
     * Replaces any update chosen through offer without asking the filter, but only for channel
     * installations, only when uninstall is not promoted, and only when the channel keys match.
     */
    fun promoteToUpdatable(update: FeedItem) {
        if (hasChannel() && !promoteUninstall) {
            if (getChannelKey() != update.channelKey) {
                return
            }
            updatable = update
        }
    }

    /**
     * Without a channel and outside fallback, the history picks among items; otherwise the
     * constructor's installation, always items[0], becomes current.
     */
    fun navigateToState(history: VersionHistory) {
        if (!hasChannel() && !isFallback()) {
            current = history.selectItem(items)
            return
        }
        current = items.first()
    }

    /**
     * A filter that cannot be built from the settings, for any Throwable, is replaced by one built
     * from the current installation, and failed is set. failed also makes isFallback true when
     * there is no channel and the selection is not paused.
     */
    fun setChannelSettings(channelSettings: ChannelSettings?) {
        this.channelSettings = channelSettings
        try {
            filter = UpdateFilter.Factory.fromJson(this.channelSettings)
            val version = filter.version
            if (version != null) {
                if (!itemsById.containsKey(version.id)) {
                    itemsById[version.id] = version
                }
            }
        } catch (e: Throwable) {
            failed = true
            filter = UpdateFilter.Factory.create(getCurrent())
            if (!channelInfo.hasChannel) {
                Logger.debug(strings[14] + channelInfo)
            }
        }
        // minimumVersion and buildVersion map to the same build version, so both checks fail
        // exactly when the current build has no rank.
        if (!getCurrentUpdate().minimumVersion.isValid || !getCurrentUpdate().buildVersion.isValid) {
            Logger.debug(strings[3] + channelInfo)
            failed = true
        }
    }

    /**
     * Remembers the history's item only when it belongs to items. When the history finds no item,
     * it asks instead for another build of the first installation's version.
     */
    fun updateFromHistory(history: VersionHistory) {
        if (!hasChannel() && !isFallback()) {
            val lastItem = history.findFeedItem(items)
            if (lastItem != null) {
                if (!items.contains(lastItem)) {
                    return
                }
                channelLastItem = lastItem
                return
            }
            skippedResult = history.findOtherBuild(items[0].version)
        }
    }

    fun setSettingsModel(settingsModel: SettingsModel) {
        this.settingsModel = settingsModel
    }

    /**
     * Always returns false; its only effects are registering the version and calling offer.
     * Fallback, channel-backed and paused selections ignore all candidates.
     */
    fun considerCandidate(update: FeedItem): Boolean {
        if (isFallback()) {
            return false
        }
        if (hasChannel()) {
            return false
        }
        if (paused) {
            return false
        }
        // A candidate also qualifies through its alternative codes; for example, another
        // application type whose alternatives include this channel key passes.
        if (getChannelKey() != update.channelKey && !update.channelKeys.contains(getChannelKey())) {
            return false
        }
        itemsById[update.versionId] = update.buildVersion
        offer(update)
        return false
    }

    fun updateGraph(graph: ItemMatcher) {
        // Leaves graphPath unchanged when nothing has been accepted.
        updatable?.let { graphPath = graph.findBestMatch(it) }
    }

    /**
     * Zero or one installation is copied as given. Otherwise installations whose canonical install
     * directory equals a configured location come first, grouped in location order, and the rest
     * follow in input order. Example: locations [A, B] and items [b1, x, a1] give [a1, b1, x].
     */
    fun updateItems(openFeedItems: List<ToolInstallation>) {
        open.clear()
        if (openFeedItems.size <= 1) {
            open.addAll(openFeedItems)
            return
        }
        val remaining = openFeedItems.toMutableList()
        // Installations located in the configured channel locations come first
        for (location in channelSettings?.locations ?: emptyList()) {
            // File.canonicalPath resolves the path on disk and can throw IOException.
            val canonicalPath = File(location.path).canonicalPath
            if (canonicalPath.isNotEmpty()) {
                val (matching, _) = remaining.partition { it.installDir.canonicalPath == canonicalPath }
                open.addAll(matching)
                remaining.removeAll(matching)
            }
        }
        open.addAll(remaining)
    }

    fun registerFilterVersion() {
        filter.version?.let { version ->
            val id = version.id
            // Unlike setChannelSettings, this skips versions that have no rank.
            if (version.isValid) {
                if (!itemsById.containsKey(id)) {
                    itemsById[id] = version
                }
            }
        }
    }

    fun isFallback() = failed && !hasChannel() && !paused

    fun hasChannel() = channelInfo.hasChannel

    fun toViewModel(pending: PendingUpdates? = null): FeedSelectionModel {
        val filterVersion = filter.version
        val filterVersionId = filterVersion?.id ?: 0
        // Highest rank first; for example, ranks {3, 10, 7} give options 10, 7, 3. An option is
        // selected when its rank equals the filter's version rank, or 0 when the filter has none.
        val versionOptions = itemsById.keys.sorted().reversed().map { id ->
            val version = itemsById[id]!!
            val isSelected = filterVersionId == id
            // Each option gets its own UpdateFilter built from filter, and setVersion is called on
            // that one, not on filter itself.
            val versionFilter = UpdateFilter(filter)
            versionFilter.setVersion(version)
            val settings = channelSettings?.let { versionFilter.applyTo(it) }
            VersionOption(isSelected, version, settings)
        }
        val versionSelection = VersionSelection(filterVersion, versionOptions)
        val hasCustomPattern = filter.customPattern != null
        val currentFilter = UpdateFilter(filter)
        currentFilter.setVersion(current!!.update.minimumVersion)
        val currentSettings = channelSettings?.let { currentFilter.applyTo(it) }
        val updateOptions = UpdateOptions(versionSelection, FilterOption(hasCustomPattern, currentSettings))

        val entries = ArrayList<FeedEntry>()
        var firstEntry: FeedEntry? = null
        val entriesByKey = LinkedHashMap<String, FeedEntry>()
        // Entry ids combine a fixed prefix with the position in the open list; firstEntry is the
        // first entry whose flag is false.
        getOpenItems().forEachIndexed { index, item ->
            val json = item.update.toJson()
            val flag = JsonUtils.asBoolean(json.get(strings[24]))
            val key = JsonUtils.asString(item.update.toJson().get(strings[15]))
            val entry = FeedEntry(
                strings[5] + index, flag, item.installState.channelId, item.installPath,
                FeedEntry.map(item.update)
            )
            entries.add(entry)
            if (!flag && firstEntry == null) {
                firstEntry = entry
            }
            // Entries with an empty key stay out of entriesByKey, and a later entry with the same
            // key replaces an earlier one.
            if (key != "") {
                entriesByKey[key] = entry
            }
        }

        val title = "${strings[13]}${current!!.update.channelKey}-${current!!.installId}"
        val descriptor = FeedItemConverter.convert(current!!.update)
        val notPaused = !paused
        val pendingModel = ModelMapper.pendingModel(pending?.forInstallation(current!!))
        val shortPath = FileUtils.shortenPath(current!!.installPath)
        val installPath = current!!.installPath
        val hasChannel = hasChannel()
        val fallback = isFallback()
        val description = current!!.update.description
        val settings = settingsModel
        // True only when initial has been cleared and the filter's version rank differs from the
        // current update's.
        val versionChanged = !initial && filterVersionId != current!!.update.versionId
        val uninstallable = current!!.isUninstallable
        val promoteUninstallable = promoteUninstall && current!!.isUninstallable
        val channelSettings = channelSettings
        val channelId = channelInfo.channelId
        val actionState = ActionState()
        val lastItemModel = channelLastItem?.let { UpdateModel(it.update) }
        val resolvedModel = ModelMapper.updateModel(resolve())
        // Null whenever an update was accepted, since onlySkipped then returns nothing; otherwise
        // it is the first skipped item.
        val skippedModel = ModelMapper.updateModel(resolve(null, acceptSkipped = true, onlySkipped = true))
        val previousUpdate = skippedResult
        val skippedUpdates = skipped.map { SkippedUpdate(it.versionName(), it.build) }
        // With one entry or none, singleEntry holds firstEntry, which is null if that entry is
        // flagged. With more entries, the full list is used instead.
        val singleEntry = if (entries.size <= 1) firstEntry else null
        val entryList = if (entries.size > 1) entries else emptyList()
        return FeedSelectionModel(
            title, descriptor, notPaused, pendingModel, shortPath, installPath, hasChannel, fallback,
            description, settings, versionChanged, uninstallable, promoteUninstallable, channelSettings,
            channelId, actionState, lastItemModel, resolvedModel, skippedModel, previousUpdate,
            skippedUpdates, updateOptions, singleEntry, entryList, entriesByKey
        )
    }

    // Finds the open installation referenced by the given JSON, or the current one when none is given
    fun getAvailableItem(json: JsonObject?): ToolInstallation? {
        // A null argument means the current installation.
        if (json == null) {
            return current
        }
        // Returns the first open installation whose channel key and build id both match the nested
        // object, or null when none matches.
        val target = JsonUtils.asObject(json.get(strings[12]))
        for (item in getOpenItems()) {
            if (item.update.channelKey == JsonUtils.asString(target.get(strings[4])) &&
                item.update.buildId == JsonUtils.asString(target.get(strings[23]))
            ) {
                return item
            }
        }
        return null
    }

    fun getCurrent(): ToolInstallation = current!!

    fun getChannelSettings() = channelSettings

    fun getChannelName(): String = channelSettings?.name ?: ""

    fun getItems(): List<ToolInstallation> = items

    fun getCurrentUpdate(): FeedItem = current!!.update

    fun getOpenItems(): List<ToolInstallation> = open

    fun resolve(
        localApplications: ApplicationInfo? = null,
        acceptSkipped: Boolean = false,
        onlySkipped: Boolean = false
    ): ChannelItem? {
        val label = "[${getCurrent().channelKey} ${getCurrent().installState}]"
        val updatable = updatable
        if (updatable != null) {
            if (onlySkipped) {
                Logger.info(strings[1] + label)
                return null
            }
            // && binds tighter than ||, so the install state is attached when the installation is
            // not custom and its keys match, or when no local applications are given. Example: a
            // custom installation with local applications gets a ChannelItem with a null state.
            if (!getCurrent().isCustom && getCurrent().channelKey == updatable.channelKey || localApplications == null) {
                return ChannelItem(getCurrent().installState, updatable, graphPath)
            }
            return ChannelItem(null, updatable, graphPath)
        }
        Logger.info(strings[16] + label)
        // Without an accepted update, the first skipped item is returned only when acceptSkipped
        // is set.
        return if (skipped.isNotEmpty() && acceptSkipped) {
            ChannelItem(getCurrent().installState, skipped.first(), graphPath)
        } else {
            Logger.info("${strings[2]}${skipped.size}${strings[0]}$acceptSkipped $label")
            null
        }
    }

    fun getChannelLastItem() = channelLastItem

    fun getSkippedResult(): ChannelItem? = skippedResult?.let { ChannelItem(getCurrent().installState, it, null) }

    fun getChannelKey(): String = channelInfo.channelKey

    fun getChannelInfo() = channelInfo

    fun getChannelId(): String = channelInfo.channelId

    fun getSettingsModel() = settingsModel

    /**
     * resolve with its defaults returns non-null only when an update was accepted, so skipped
     * items alone never make this true.
     */
    fun canResolve(): Boolean = (channelSettings?.isEnabled ?: false) && resolve() != null

    fun getOpenItemsPos() = openItemsPos

    fun setOpenItemsPos(openItemsPos: Int) {
        this.openItemsPos = openItemsPos
    }

    /**
     * Compares the complete view models, so equals and hashCode need current and filter set; every
     * call rebuilds the models and logs through resolve.
     */
    override fun equals(other: Any?): Boolean =
        if (other is FeedSelection) toViewModel() == other.toViewModel() else false

    override fun hashCode(): Int = toViewModel().hashCode()

    companion object {
        // Log prefixes and JSON keys, read by index.
        private val strings: Array<String> = Array(25) { "" }

        @JvmStatic
        val comparator: Comparator<FeedSelection> = compareBy { it.getOpenItemsPos() }

        // Reads length-prefixed chunks from two data blocks in turn, each block with its own key
        // and fixed first-chunk length, and stores the decoded chunks in order.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(25)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = '%'.code
            var offset = -1
            var key = 86
            var secondBlock = false
            while (true) {
                offset++
                decoded[count++] = decode(key, prepare(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                data = ""
                dataLength = data.length
                chunkLength = 5
                offset = -1
                key = 35
                secondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra XOR before decode.
                chars[0] = (chars[0].code xor 0x34).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 63
                    1 -> 18
                    2 -> 47
                    3 -> 65
                    4 -> 37
                    5 -> 11
                    else -> 52
                }
                // Each character is XORed with the key combined with a mask chosen by its position
                // modulo 7; intern returns the pooled instance of the result.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

// The members FeedSelection reads, under the names the installation, channel, build and filter give them
private val ToolInstallation.installState get() = channel
private val ToolInstallation.update get() = item
private val ToolInstallation.channelKey get() = channel.channelKey
private val ToolInstallation.installDir get() = File(installPath)
private val ToolInstallation.installId get() = channelName
private val ToolInstallation.isCustom get() = isDetected
private val ToolInstallState.hasChannel get() = isDetected
private val ToolInstallState.channelKey get() = version // the application type, as ChannelFactory fills it
private val ToolInstallState.channelId get() = location
private val FeedItem.buildId get() = build
private val FeedItem.channelKey get() = applicationType
private val FeedItem.channelKeys get() = alternativeCodes()
private val FeedItem.versionId get() = buildVersion.id
/**
 * Same value as buildVersion.
 */
private val FeedItem.minimumVersion get() = buildVersion
private val BuildVersion.id get() = rank
private val BuildVersion.isValid get() = isRanked()
private val UpdateFilter.version get() = getMinVersion()
private val UpdateFilter.customPattern get() = getBuild()
/**
 * The filter's verdict for an item: ACCEPTED, SKIPPED or DECLINED, among the cases offer handles.
 */
private fun UpdateFilter.check(item: FeedItem) = evaluate(item)
private fun UpdateFilter.setVersion(version: BuildVersion) = setMinVersion(version)
