/*
 * Holds the user's persisted settings as one serializable tree, with every field defaulted so that
 * partial JSON still decodes. Its methods resolve stored paths against the app's default and home
 * directories, and edit the per-project map and two channel history lists in place. Callers mutate
 * one shared instance and then encode it with one of the companion's Json configurations. Methods
 * that take a key route to the primary list only when the key equals table entry 29; any other key
 * routes to the secondary list.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.TimestampFormat
import java.io.File
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Only installDirectory and projects are var, so normalizeProjectPaths and updateInstallDirectory
 * can replace them. Other sections are changed through their own mutable members.
 */
@Serializable
data class ToolboxSettings(
    val general: GeneralSettings = GeneralSettings(),
    val checkForUpdates: Boolean = true,
    var installDirectory: String? = null,
    @SerialName("channel_rollback_max_history")
    val rollbackMaxHistory: Int = 2,
    val tools: ToolsSettings = ToolsSettings(),
    var projects: MutableMap<String, ProjectSettings> = mutableMapOf(),
    val appearance: AppearanceSettings = AppearanceSettings(),
    @SerialName("shell_scripts")
    val shellScripts: ShellScriptSettings = ShellScriptSettings(),
    val telemetry: FlagSettings = FlagSettings(),
    val scheduler: PropertyStore = PropertyStore(),
    val networkSettings: NetworkSettings = NetworkSettings(),
    val notifications: UpdateSettings = UpdateSettings(),
    val experimental: ExperimentalSettings = ExperimentalSettings(),
    @SerialName("jetbrains_account")
    val account: Label = Label(),
    val plugins: FlagSettings = FlagSettings()
) {
    // the names UsageReporter reads the settings by
    val statistics: FlagSettings get() = telemetry
    val updates: UpdateSettings get() = notifications
    val proxy: ProxySettings get() = networkSettings.proxy
    /**
     * Read-only view of the field serialized as channel_rollback_max_history, which defaults to 2
     * when the key is absent.
     */
    val keptVersions: Int get() = rollbackMaxHistory
    val runAtLogin: Boolean get() = general.runAtLogin
    /**
     * Unlike resolveInstallDirectory, this applies no fallback: an unset directory becomes the
     * empty string.
     */
    val installLocation: String get() = installDirectory.orEmpty()
    val projectRoots: Map<String, ProjectSettings> get() = projects

    /**
     * A null or empty value means the default install directory. When the prefix test passes, the
     * first character is dropped and the rest is appended to the home directory's absolute path;
     * otherwise the stored path is returned unchanged.
     */
    fun resolveInstallDirectory(): String {
        val path: String? = this.installDirectory
        if (path.isNullOrEmpty()) {
            return AppPaths.instance.getInstallDir().path
        }
        if (path.startsWith("")) {
            return AppPaths.instance.getHomeDir().getAbsolutePath() + path.substring(1)
        }

        return path
    }

    fun getProjectPaths(): Set<String> {
        return projects.filterValues(ProjectSettings::isEnabled).keys.toSet()
    }

    /**
     * Entries with an empty timestamp are left out, and a timestamp that fails to parse maps to
     * Instant.MIN rather than throwing, so those projects sort as oldest.
     */
    fun getProjectTimestamps(): Map<String, Instant> {
        return projects.filterValues { it.timestamp().isNotEmpty() }.mapValues { entry ->
            val instant: Instant = runCatching<Instant> {
                Instant.from(TimestampFormat.instance.parse(entry.value.timestamp()))
            }.getOrDefault(Instant.MIN)
            return@mapValues instant
        }
    }

    fun getProjectApplication(projectPath: String): ApplicationChannel {
        return projects[projectPath]?.application() ?: ApplicationChannel.empty()
    }

    /**
     * Primary and secondary lists are treated as one sequence. With 3 primary and 2 secondary
     * entries, a match at secondary[1] returns 4, and no match returns 5, the combined size.
     */
    fun indexOfChannel(applicationId: String, channel: String): Int {
        val primary: List<ApplicationChannel> = tools.primaryEntries
        val length = primary.size
        for (i in primary.indices) {
            if (primary[i].first == applicationId && primary[i].second == channel) {
                return i
            }
        }

        val secondary: List<ApplicationChannel> = tools.secondaryEntries
        val length2: Int = (secondary.size + length)

        for (i in secondary.indices) {
            if (secondary[i].first == applicationId && secondary[i].second == channel) {
                return i + length
            }
        }

        return length2
    }

    fun withActiveAccount(accountId: String) {
        account.label = accountId
    }

    fun withoutActiveAccount() = withActiveAccount("")

    /**
     * The default directory is stored as null, so that resolveInstallDirectory tracks the default
     * instead of a pinned copy of it.
     */
    fun updateInstallDirectory(directory: String) {
        this.installDirectory = if (directory != AppPaths.instance.getInstallDir().path) directory else null
    }

    /**
     * A fresh ProjectSettings is built from the key and value, and only the previous application
     * channel is carried over from the old entry.
     */
    fun putProjectFlag(projectPath: String, specialKey: String, value: Boolean) {
        projects.compute(projectPath) { _, old ->
            ProjectSettings(specialKey, value).copy(application = old?.application())
        }
    }

    /**
     * An existing entry keeps its other fields and only its application is swapped; a missing
     * entry is created from the two ids.
     */
    fun putProjectChannel(projectPath: String, applicationId: String, channelId: String) {
        projects.compute(projectPath) { _, old ->
            old?.copy(application = ApplicationChannel(applicationId, channelId)) ?: ProjectSettings(applicationId, channelId)
        }
    }

    fun clearProjectApplication(projectPath: String) {
        projects[projectPath]?.setApplication(null)
    }

    /**
     * The key chooses which list to clear; every key except the primary one clears the secondary
     * list.
     */
    fun clearHistoryList(key: String) {
        if (key == strings[29]) {
            tools.primaryEntries.clear()
            return
        }
        tools.secondaryEntries.clear()
    }

    fun addHistoryEntry(applicationId: String, channel: String, force: Boolean = false, key: String = strings[16]) {
        val list: MutableList<ApplicationChannel> = if (key == strings[29]) {
            tools.primaryEntries
        } else {
            tools.secondaryEntries
        }

        // An empty list stays empty unless force is set, so a history is only started
        // deliberately.
        if (force || (list.size > 0)) {
            list.add(
                ApplicationChannel(applicationId, channel)
            )
        }
    }

    fun removeHistoryEntry(applicationId: String, channel: String, key: String = strings[29]) {
        val list: MutableList<ApplicationChannel> = if (key == strings[29]) {
            tools.primaryEntries
        } else {
            tools.secondaryEntries
        }

        list.removeAll { entry: ApplicationChannel ->
            entry.first == applicationId && entry.second == channel
        }
    }

    fun insertHistoryEntry(applicationId: String, channel: String, order: Int, key: String = strings[29]) {
        val list: MutableList<ApplicationChannel> = if (key == strings[29]) {
            tools.primaryEntries
        } else {
            tools.secondaryEntries
        }

        // An order from 0 to size inserts at that position, shifting later entries. A larger order
        // falls back to an unforced append, which is skipped when the list is empty. A negative
        // order passes this test, and List.add then throws IndexOutOfBoundsException.
        if (list.size >= order) {
            list.add(
                order, ApplicationChannel(applicationId, channel)
            )
            return
        }

        addHistoryEntry(applicationId, channel, false, key)
    }

    fun removeMissingProjects() {

        // Keys are collected into a separate list first, because removing from the map while
        // iterating its own key view would throw ConcurrentModificationException.
        val list: List<String> = this.projects.keys.filter { !File(it).exists() }

        for (path in list) {
            this.projects.remove(path)
        }
    }

    fun normalizeProjectPaths() {
        // The map is rebuilt rather than edited in place. If two keys become equal after the
        // replace, toMap keeps the settings of the later entry.
        val list: List<Pair<String, ProjectSettings>> = projects.entries.map { entry: Map.Entry<String, ProjectSettings> ->
            entry.key.replace("", File.separator) to entry.value
        }

        projects = list.toMap().toMutableMap()
    }

    /**
     * Uses the same expansion as resolveInstallDirectory, but an unset path yields null instead of
     * a default location.
     */
    fun getResolvedShellScriptsPath(): String? {
        val path: String? = this.shellScripts.path()
        if (path.isNullOrEmpty()) {
            return null
        }
        if (path.startsWith("")) {
            return AppPaths.instance.getHomeDir().getAbsolutePath() + path.substring(1)
        }

        return path
    }

    companion object {
        /** Encoded string table, decoded once when the class is loaded. */
        private val strings: Array<String> = Array(57) { "" }

        /**
         * ignoreUnknownKeys lets older builds read files written by newer ones. prettyJson adds
         * indentation, and lenientJson also accepts relaxed JSON syntax.
         */
        val json: Json = Json { ignoreUnknownKeys = true }

        val prettyJson: Json = Json { ignoreUnknownKeys = true; prettyPrint = true }

        val lenientJson: Json = Json { ignoreUnknownKeys = true; isLenient = true }

        /**
         * Writes fields even when they equal their defaults, and rejects unknown keys on decode
         * because ignoreUnknownKeys is left false.
         */
        val strictJson: Json = Json { encodeDefaults = true }

        // The table is stored as two length-prefixed blobs, each decoded with its own seed.
        private fun decodeStrings(): Array<String> {
            // The pre-increment at the top of each pass moves past the length character read at
            // the previous offset. When a blob is used up, the loop switches once to the second
            // blob with a new initial length and seed, then stops.
            val table = arrayOfNulls<String>(57)
            var index = 0
            var data = ""
            var length = "".length
            var chunkLength = '\u0013'.code
            var offset = -1
            var seed = 43
            var secondPart = false
            while (true) {
                offset++
                table[index++] = decrypt(seed, unmask(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                secondPart = true
                data = ""
                length = "".length
                chunkLength = '\u0006'.code
                offset = -1
                seed = 87
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // The extra mask is applied only to one-character chunks.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5f).toChar()
            }
            return chars
        }

        private fun decrypt(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7 over character positions and is combined with the
                // blob's seed. Intern returns one shared instance for equal strings.
                val mask = when (i % 7) {
                    0 -> 54
                    1 -> 48
                    2 -> 102
                    3 -> 77
                    4 -> 9
                    5 -> 112
                    else -> 95
                }
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
