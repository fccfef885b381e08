/*
 * Matches locally installed tool and application entries against the current feed selection.
 * filterDetectedTools reads a wave number and a channel name from the selection. It keeps detected
 * items whose scanned counterpart agrees on name, hive and wave, then adds tool executables found
 * under matching scanned entries through collectTools and buildToolItem. The results are marked
 * hidden when the channel settings are enabled. Several loops check SessionInfo.token() and stop
 * after their first pass when it returns null.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ArchiveKind
import com.jetbrains.toolbox.model.ApplicationInfo
import com.jetbrains.toolbox.model.FeedSelection
import com.jetbrains.toolbox.model.ItemFileSetting
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.model.FeedItem
import org.tinylog.kotlin.Logger
import java.io.File

class ToolDetector {
    /**
     * Wraps a found executable in a ToolInstallation. Its feed item uses the file name as both id
     * and checksum and has a Windows copy-style file setting with an empty path and zero size. The
     * install location is the file's parent folder, and version and build come from the caller.
     */
    private fun buildToolItem(toolPath: File, version: String, build: String, title: String): ToolInstallation {
        val id = toolPath.name
        val fingerprint = FileUtils.getExecutableFingerprint(toolPath)
        return ToolInstallation.factory.create(
            FeedItem(
                id = id,
                name = title,
                displayName = title,
                fingerprint = fingerprint,
                version = version,
                build = build,
                fileSetting = ItemFileSetting(
                    os = OperatingSystem.Windows,
                    arch = ArchiveKind.Copy,
                    path = "",
                    size = 0L,
                    checksum = toolPath.name,
                ),
            ),
            toolPath.parent,
            ToolInstallState(true, toolPath, toolPath.name, strings[12], false),
            windowsUninstallerFile = null,
            title = title,
        )
    }

    /**
     * For each scanned entry whose name, wave and hive all equal the arguments, tries every name
     * in exeNames under the entry's path and appends an installation for each file that exists. A
     * warning is logged for every matching entry, whether or not a file was found.
     */
    private fun collectTools(
        tools: List<ToolDescriptor>,
        wave: Int,
        hive: String,
        toolName: String,
        exeNames: List<String>,
        rootItem: FeedItem,
        toolsList: MutableList<ToolInstallation>,
    ) {
        val flag = SessionInfo.token()
        for (entry in tools) {
            if (entry.name == toolName && entry.wave == wave && entry.hive == hive) {
                for (exeName in exeNames) {
                    val toolFile = FileUtils.resolveFile(entry.path, exeName)
                    if (toolFile.exists()) {
                        toolsList.add(buildToolItem(toolFile, rootItem.version, rootItem.build, toolName))
                    }
                    if (flag == null) break
                }
                Logger.warn("${strings[28]}${toolName}${strings[34]}${wave}${strings[5]}${hive}${strings[24]}${entry.path}${strings[3]}${exeNames.joinToString()}${strings[20]}")
            }
            if (flag == null) break
        }
    }

    fun filterDetectedTools(
        localDetectedFeed: List<ToolInstallation>,
        localEntry: FeedSelection,
    ): List<ToolInstallation> {
        val flag = SessionInfo.token()
        // The platform is only checked for presence: a null platform on the current item yields an
        // empty list.
        localEntry.getCurrent().item.platform ?: return emptyList()
        // The wave is the leading dot-separated segment of the current update's build, so
        // "231.9011.34" gives 231. A non-numeric head such as "x.1" makes the whole result empty.
        val waveNum =
            localEntry.getCurrentUpdate().build.split('.').first().toIntOrNull() ?: return emptyList()
        val channelName = getChannelName(localEntry.getChannelSettings()) ?: return emptyList()

        val scanned = LocalToolScanner.getTools()
        val installed = ArrayList<ToolInstallation>()

        for (item in localDetectedFeed) {
            // Only application-type items whose product folder equals the channel name are
            // considered, and items whose version does not start with an integer are skipped.
            if (VsFeedItemFactory.factory.isAppType(item.name) && VsFeedItemFactory.factory.getProductFolder(item) == channelName) {
                val revNum = item.version.split('.').first().toIntOrNull()
                if (revNum != null) {
                    val prefix = VsFeedItemFactory.factory.computeNameSuffix(item)
                    // The hive is the channel name, prefixed by "_" and the name suffix when one
                    // exists, so suffix "Pre" and channel "Main" give "_PreMain".
                    val hive = if (prefix != null) "_$prefix$channelName" else channelName
                    // An item counts as installed only if some scanned tool carries the
                    // revision-based name together with this exact hive and the same wave.
                    if (scanned.any { it.name == "${strings[0]}$revNum" && it.hive == hive && it.wave == waveNum }) {
                        installed.add(item)
                    }
                }
            }
            if (flag == null) break
        }

        // Four fixed tool kinds are then looked up using the plain channel name as hive, each
        // taking version and build from the current update. Their results are appended after the
        // detected items.
        collectTools(scanned, waveNum, channelName, strings[30], listOf(strings[11]), localEntry.getCurrentUpdate(), installed)
        collectTools(scanned, waveNum, channelName, strings[23], listOf(strings[31], strings[18]), localEntry.getCurrentUpdate(), installed)
        collectTools(scanned, waveNum, channelName, strings[19], listOf(strings[32]), localEntry.getCurrentUpdate(), installed)
        collectTools(scanned, waveNum, channelName, strings[4], listOf(strings[9]), localEntry.getCurrentUpdate(), installed)

        val metaMap = localEntry.getCurrent().item.toJson().toMutableMap()
        JsonUtils.put(metaMap, strings[37], true)
        JsonUtils.put(metaMap, strings[16], strings[13])
        val settings = JsonUtils.toObjectMap(metaMap[strings[7]]).toMutableMap()
        JsonUtils.put(settings, strings[2], "${strings[25]}$channelName")
        JsonUtils.put(metaMap, strings[26], settings)

        // When the channel settings are enabled, each collected item is copied with hidden set to
        // true, in the same order. Otherwise the list is returned as collected.
        return if (localEntry.getChannelSettings()?.isEnabled == true) {
            val hidden = ArrayList<ToolInstallation>(installed.size)
            for (item in installed) {
                hidden.add(item.withHidden(true))
                if (flag == null) break
            }
            hidden
        } else {
            installed
        }
    }

    /**
     * Returns the channel's name only when the session token is non-null. Null channel info or a
     * null token both give null.
     */
    fun getChannelName(channelInfo: ApplicationInfo?): String? {
        val flag = SessionInfo.token()
        if (channelInfo != null) {
            val name = channelInfo.name
            if (flag != null) return name
        }
        return null
    }

    /**
     * Lists the install folder through ToolNameFilter and requires exactly one match. A null
     * listing (for example a non-directory or an I/O error), zero matches, or several matches each
     * throw IllegalStateException, and the last case names every matched path.
     */
    fun findSingleFile(installPath: File): File {
        val matches = installPath.listFiles(ToolNameFilter)
        when {
            matches == null ->
                throw IllegalStateException("${strings[27]}$installPath")
            matches.isEmpty() ->
                throw IllegalStateException("${strings[15]}$installPath")
            matches.size > 1 ->
                throw IllegalStateException(
                    "${strings[8]}$installPath${strings[6]}${
                        matches.joinToString { it.path }
                    }"
                )
            else -> return matches.first()
        }
    }

    /**
     * Replaces every occurrence of a fixed placeholder in each argument with hive, keeping the
     * argument order. An empty input gives an empty list.
     */
    fun replaceHiveInArgs(user_provided_args: List<String>, hive: String): List<String> {
        val flag = SessionInfo.token()
        val result = ArrayList<String>()
        for (arg in user_provided_args) {
            result.add(arg.replace(strings[17], hive))
            if (flag == null) break
        }
        return result
    }

    companion object {
        private val strings: Array<String> = Array(38) { "" }

        // Decodes two blocks of length-prefixed chunks: the first block with key 109, the second with key 3
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(38)
            var list = ""
            var index = 0
            var idx = -1
            var len = list.length
            var chunkSize = 19
            var key = 109
            var secondBlock = false
            while (true) {
                idx++
                val encChars = list.substring(idx, idx + chunkSize).toCharArray()
                if (encChars.size < 2) {
                    encChars[0] = (encChars[0].code xor 0x1d).toChar()
                }
                for (j in encChars.indices) {
                    val saltVal = when (j % 7) {
                        0 -> 18
                        1 -> 90
                        2 -> 53
                        3 -> 38
                        4 -> 84
                        5 -> 24
                        else -> 29
                    }
                    encChars[j] = (encChars[j].code xor (key xor saltVal)).toChar()
                }
                result[index++] = String(encChars).intern()
                idx += chunkSize
                if (idx < len) {
                    chunkSize = list[idx].code
                    continue
                }
                if (secondBlock) break
                list = ""
                len = list.length
                chunkSize = 10
                idx = -1
                key = 3
                secondBlock = true
            }
            return result as Array<String>
        }
    }
}
