/*
 * Builds ToolInstallation records for an installed IDE executable from a version, an optional hive
 * and an optional instance id, and later reads values back out of such records. createFeedItem
 * assembles an ItemFileSetting and a FeedItem, then hands them to ToolInstallation.factory
 * together with the state from createInstanceInfo. getProductFolder and computeNameSuffix inspect
 * an installation's launch arguments and channel location. All fixed text comes from the
 * companion's string table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ArchiveKind
import com.jetbrains.toolbox.model.BuildInfo
import com.jetbrains.toolbox.model.BuildVersion
import com.jetbrains.toolbox.model.ItemFileSetting
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.model.FeedItem
import java.io.File

class VsFeedItemFactory private constructor() {

    fun createFeedItem(
        devenvExePath: File,
        version: String,
        hive: String,
        instanceId: String?,
        presentableVersion: String
    ): ToolInstallation {
        // An empty hive yields no suffix. Otherwise the hive is wrapped between two table entries,
        // and the result is appended to both the version text and the description.
        val hiveSuffix = if (hive.isEmpty()) "" else "${strings[16]}$hive${strings[12]}"

        // The launch arguments are a table entry followed by the hive, or none when hive is empty.
        // getProductFolder later searches lists of this shape.
        val launchParameters =
            if (hive.isNotEmpty()) listOf(strings[0], hive) else emptyList<String>()

        val buildVersion = buildVersionPath(version)
        val fullVersion = presentableVersion + hiveSuffix
        // The executable's fingerprint is stored as the feed item's iconDataUrl.
        val fingerprint = FileUtils.getExecutableFingerprint(devenvExePath)

        val defaultFileSetting =
            ItemFileSetting(
                OperatingSystem.Windows,
                ArchiveKind.Copy,
                "",
                0L,
                path = strings[4],
                arguments = launchParameters
            )

        val versionInfo = BuildVersion.DEFAULT

        val toolFeedItem =
            FeedItem(
                buildVersion,
                presentableVersion,
                description = fullVersion,
                iconDataUrl = fingerprint,
                type = strings[6],
                version = version,
                buildInfo = BuildInfo.Companion.create(),
                build = version,
                url = "",
                buildVersion = versionInfo,
                fileSetting = defaultFileSetting
            )

        // The description depends on hiveSuffix. With no hive it is a prefix plus the version.
        // Otherwise it is another prefix, the version with one table entry replaced by another,
        // and the suffix.
        val description =
            if (hiveSuffix.isEmpty()) "${strings[18]}$presentableVersion"
            else "${strings[8]}${presentableVersion.replace(strings[11], strings[14])}$hiveSuffix"

        return ToolInstallation.factory.create(
            toolFeedItem,
            devenvExePath.parent,
            createInstanceInfo(hive, instanceId),
            null,
            description
        )
    }

    fun computeNameSuffix(feedItem: ToolInstallation): String? {
        val productFolder = getProductFolder(feedItem)
        // Returns null when the location equals the product folder or a fixed table entry.
        // Otherwise it strips the folder as a prefix: location "abcX" with folder "abc" gives "X",
        // and a location that does not start with the folder comes back whole.
        return if (feedItem.channel.location != productFolder && feedItem.channel.location != strings[3]) {
            feedItem.channel.location.removePrefix(productFolder)
        } else null
    }

    fun getProductFolder(feedItem: ToolInstallation): String {
        val allPaths = feedItem.item.fileSetting.arguments
        val markerIndex = allPaths.indexOf(strings[15])

        // Returns the argument right after the marker. A missing marker, or one in the last
        // position, gives an empty string; for example, arguments [m, h] with the marker m at 0
        // give h.
        return if (markerIndex != -1 && markerIndex < allPaths.size - 1) {
            allPaths[markerIndex + 1]
        } else ""
    }

    fun isAppType(applicationType: String): Boolean = applicationType.startsWith(strings[13])

    private fun buildVersionPath(vsVersion: String) = "${strings[21]}$vsVersion"

    fun createInstanceInfo(hive: String, instanceId: String?): ToolInstallState {
        // With an instance id, the location is the id followed by the hive. Without one, it is the
        // hive, or a table entry when hive is empty.
        val installLocation = instanceId?.let { instanceId + hive }
            ?: hive.ifEmpty { strings[20] }

        return ToolInstallState(true, File(""), strings[13], installLocation, false)
    }

    companion object {
        /**
         * Single shared instance, since the constructor is private.
         */
        val factory = VsFeedItemFactory()

        // Unpacks the string table from two blocks of length-prefixed chunks, each block with its own key.
        private val strings: Array<String> = Array(23) { "" }

        private fun decodeStrings(): Array<String> = run {
            val ss = arrayOfNulls<String>(23)
            var i = 0
            var s = ""
            var length = "".length
            // The first block starts with chunk length 11 and key 3. At its end, the source,
            // length, position and key are reset for a second block starting with length 12 and
            // key 51, and the end of that block stops the loop.
            var c = 11
            var pos = -1
            var key = 3
            while (true) {
                pos++
                ss[i++] = decode(key, unpackChars(s.substring(pos, pos + c)))
                pos += c
                if (pos < length) {
                    c = s[pos].code
                    continue
                }
                if (key == 51) break
                s = ""
                length = "".length
                c = 12
                pos = -1
                key = 51
            }
            @Suppress("UNCHECKED_CAST")
            ss as Array<String>
        }

        // Restores a string constant stored in scrambled form.
        private fun unpackChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only a one-char array is changed, by XOR with 0x5e. Longer arrays pass through
                // unchanged.
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 19
                    1 -> 27
                    2 -> 112
                    3 -> 90
                    4 -> 96
                    5 -> 22
                    else -> 94
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
