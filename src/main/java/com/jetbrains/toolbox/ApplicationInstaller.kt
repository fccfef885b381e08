/*
 * Runs an item's own installer as a pipeline step: adding or changing an installation that has an
 * installer runs the install arguments, and completing one runs the uninstall arguments. Each run
 * first resolves a target name from the channel settings, saving the next free name when none is
 * stored. It then compares the stored active build with the item's build to pick first-install,
 * subsequent-install or uninstall arguments, or to skip. Only after the installer succeeds is the
 * new active build saved. Both directions run inside an indeterminate progress task that is
 * advanced and closed even on failure.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.tinylog.kotlin.Logger

class ApplicationInstaller(
    private val channelStore: FileSettingsRepository,
    private val appContext: AppContext,
    private val taskQueue: TaskRunner
) : PipelineStepHandler() {
    override val displayName: String
        get() = STRINGS[18]

    /**
     * Every hook that acts returns early for items without an installer, so such items never reach
     * applyActivation, where a missing installer would throw.
     */
    private fun hasInstaller(item: ToolInstallation): Boolean {
        return item.item.installer != null
    }

    override suspend fun onItemAdded(item: ToolInstallation) {
        if (!hasInstaller(item)) {
            return
        }
        activateItem(item)
    }

    override suspend fun onItemChanged(item: ToolInstallation, previous: ToolInstallation) {
        if (!hasInstaller(item)) {
            return
        }
        activateItem(item)
    }

    override suspend fun onItemRemoved(item: ToolInstallation) {
    }

    /**
     * Completion takes the uninstall path, which only runs when the channel's stored build equals
     * this item's build.
     */
    override suspend fun onItemCompleted(item: ToolInstallation) {
        if (!hasInstaller(item)) {
            return
        }
        deactivateItem(item)
    }

    override suspend fun onItemSkipped(item: ToolInstallation) {
    }

    /** Collects the names already registered by installations of the given application type, one per channel. */
    fun collectInstalledNames(application_type: String): Set<String> {
        // seenChannels makes only the first matching item of each channel load settings. The
        // insertion-ordered sets keep names in encounter order, which is also the order printed in
        // nextFreeName's error.
        val seenChannels = LinkedHashSet<String>()
        val existing = LinkedHashSet<String>()
        for (existingItem in appContext.items) {
            if (existingItem.name == application_type && !seenChannels.contains(existingItem.channelName)) {
                seenChannels.add(existingItem.channelName)
                val info = channelStore.loadSettingsFor(existingItem)
                if (info != null) {
                    val existingName = utils.getChannelName(info)
                    if (existingName != null) existing.add(existingName);
                }
            }
        }
        return existing
    }

    fun nextFreeName(application_type: String): String {
        val existing = collectInstalledNames(application_type);
        // The empty name is used while no installation holds it. After that, suffixes 0 through
        // 99999 are tried in order, so if the prefix with 0 and 1 is taken, the prefix with 2 is
        // returned. When all are taken it throws, listing the taken names.
        if (!existing.contains("")) return ""
        for (i in 0..99999) {
            val candidate = STRINGS[11] + i;
            if (existing.contains(candidate)) continue
            return candidate;
        }
        throw(IllegalStateException(STRINGS[21] + existing.joinToString()))
    }

    /** Returns the name this item is registered under, picking and storing the next free one if none is stored. */
    suspend fun resolveTargetName(item: ToolInstallation): String {
        val info = channelStore.loadSettingsFor(item);
        val targetName = utils.getChannelName(info);
        if (targetName != null) return targetName;
        val name = nextFreeName(item.name);
        Logger.info(STRINGS[15] + name + '\'');
        // The chosen name is saved before the installer runs, so later calls for this item find it
        // stored and reuse it.
        channelStore.updateSettings(item.channel, ApplyStringValue(name));
        return name
    }

    /** Reads the build number stored in the channel's settings. */
    fun getBuildNumber(channel: ToolInstallState): String? {
        val info = channelStore.loadSettings(channel);
        return info?.activeBuild
    }

    /** Stores the given build number in the channel's settings. */
    suspend fun setActiveBuild(channel: ToolInstallState, activeBuild: String) {
        channelStore.updateSettings(channel, ActiveBuildSetter(activeBuild))
    }

    /**
     * Per install/uninstall:
     *  1. Resolve target app name from the settings (pick next-free if none stored).
     *  2. Read the stored build (empty = not installed for this channel).
     *  3. Pick the first-install, subsequent-install or uninstall arguments, run the installer with a
     *     timestamped log file and, once it succeeded, store the new build number as active.
     */
    private suspend fun applyActivation(item: ToolInstallation, activate: Boolean) {
        val installer = item.item.installer ?: throw IllegalStateException(STRINGS[3]);
        val activatedApp = resolveTargetName(item);
        val launcherPath = utils.findSingleFile(File(item.installPath));
        // A missing build is treated as empty, meaning nothing is installed for this channel.
        val storedBuild = getBuildNumber(item.channel) ?: "";
        val (parameters, buildToStore) = if (activate) {
            if (storedBuild.isNotEmpty()) {
                Logger.info(STRINGS[19] + storedBuild);
                Logger.info(STRINGS[0] + item.item.build);
                // If the stored build already equals the item's build, nothing is run and the
                // settings stay untouched.
                if (storedBuild == item.item.build) {
                    Logger.info(STRINGS[8]);
                    return
                }
                installer.subsequentInstallArguments to item.item.build
            } else {
                Logger.info(STRINGS[5]);
                installer.firstInstallArguments to item.item.build
            }
        } else {
            if (storedBuild.isEmpty()) {
                Logger.info(STRINGS[7]);
                return
            }
            Logger.info(STRINGS[14] + storedBuild);
            Logger.info(STRINGS[25] + item.item.build);
            // The uninstall runs only if the active build is this item's own, so a channel where
            // another build is active is left alone.
            if (storedBuild != item.item.build) {
                Logger.info(STRINGS[17])
                return
            }
            // After an uninstall an empty build is stored, which the empty checks above read as
            // not installed.
            installer.uninstallArguments to ""
        };
        // The hive placeholder in the arguments becomes the resolved target name. A log-file
        // argument is then appended, with a path under the config base directory named by the
        // current timestamp.
        val hivedArgs = utils.replaceHiveInArgs(parameters, activatedApp);
        val finalParams = hivedArgs + listOf(
            STRINGS[29] + FileCopier.resolveFile(
                ConfigFileHolder.baseDir,
                STRINGS[23] + DateTimeFormatter.ofPattern(STRINGS[12]).format(LocalDateTime.now()) + STRINGS[20]
            )
        );
        // A failure is logged and rethrown, so setActiveBuild is skipped and the stored build
        // keeps its old value.
        try {
            CommandExecutor.runWithTimeout(launcherPath, finalParams)
        } catch (t: Throwable) {
            Logger.warn(t, STRINGS[24])
            throw t
        }
        setActiveBuild(item.channel, buildToStore);
    }

    private suspend fun deactivateItem(item: ToolInstallation) {
        val label = STRINGS[10] + item.item.displayName + STRINGS[2]
        Logger.info(label)
        val handle: ProgressReporter = taskQueue.startTask(label, ProgressMode.INDETERMINATE)
        try {
            applyActivation(item, false)
        } finally {
            // The finally block advances and closes the task whether applyActivation returns,
            // returns early or throws.
            handle.advance(1L)
            handle.close()
        }
    }

    private suspend fun activateItem(item: ToolInstallation) {
        val label = STRINGS[16] + item.item.displayName + STRINGS[6]
        Logger.info(label)
        val handle: ProgressReporter = taskQueue.startTask(label, ProgressMode.INDETERMINATE)
        try {
            applyActivation(item, true)
        } finally {
            handle.advance(1L)
            handle.close()
        }
    }

    companion object {
        // Encrypted string table, decoded when the class is loaded.
        private val STRINGS: Array<String> = Array(30) { "" }

        private val utils = ToolDetector()

        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(30)
            // The first segment's first chunk length is given directly. The second segment starts
            // writing at the count the first one returned, so its entries follow on.
            val count = decodeSegment("", '0'.code, 107, table, 0)
            decodeSegment("", 22, 22, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Each chunk is preceded by a char holding its length; the first chunk's length is given.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                // Each chunk is decoded into the next table slot. With firstLength 3, chars 0 to 2
                // form entry one. The char at index 3 gives the next length, and reading goes on
                // from index 4 until the data ends.
                table[count++] = decodeChars(key, toChars(data.substring(index, index + length)))
                index += length
                if (index >= data.length) return count
                length = data[index].code
                index++
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-char chunks get an extra xor with 0x30. An empty chunk would fail here on
            // chars[0].
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x30).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles through seven values by position and is combined with the key,
                // so equal chars at different positions decode differently.
                val mask = when (i % 7) {
                    0 -> 42
                    1 -> 8
                    2 -> 45
                    3 -> 120
                    4 -> 111
                    5 -> 111
                    else -> 48
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

}
