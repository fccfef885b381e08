package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationInfo

class ItemLabelResolver(
    // Component that provides the installations to compare names with
    private val source: EventSink,
    // Interface for retrieving application settings
    private val settings: SettingsRepository
) {
    // Determine the display name for a given installation item
    fun describe(item: ToolInstallation): String? {
        // First, retrieve application information from the settings repository
        val info = settings.loadSettingsFor(item) ?: return null
        // Extract the name from the application information
        val name = extractName(info) ?: run {
            // If the name is null, then try to construct one from other properties
            buildPrefixedName(item) ?: return null
        }
        // If the platform is Windows, append a specific suffix to the name
        return if (PlatformInfo.isWindows()) {
            name + strings[0]
        } else {
            name
        }
    }

    // Extract the name from the application information object
    private fun extractName(obj: ApplicationInfo): String? {
        // Retrieve the name from the object or use an empty string if it is null
        val name = obj.getCustomName() ?: ""
        // Validate the name using a utility function
        // Return the name if it is valid, otherwise return null
        return if (FileUtils.isValidFileName(name)) name else null
    }

    // Fallback method to construct a name if the primary name cannot be found
    fun buildPrefixedName(item: ToolInstallation): String? {
        // Only items that are not detected get a constructed name
        if (!item.isNotDetected) {
            return null
        }
        // Retrieve the metadata for the installable item
        val metadata = item.item.config ?: return null
        // If the channel name is not the default string, strip a prefix if present
        val channel = if (item.channelName != strings[9]) {
            if (item.channelName.startsWith(strings[2])) {
                // Remove the first three characters from the channel name
                item.channelName.substring(3)
            } else {
                item.channelName
            }
        } else {
            ""
        }
        // Return the base name concatenated with the channel information,
        // or null if the base name is not available
        return metadata.name.plus(channel)
    }

    // Create a map of names to lists of installable items that share the same name
    fun groupByName(skipItem: ToolInstallation): Map<String, List<ToolInstallation>> {
        // Retrieve the session information
        val session = SessionInfo.sessionId()
        // Initialize the map to hold the groupings
        val map = mutableMapOf<String, List<ToolInstallation>>()
        // Iterate over the installable items provided by the source
        for (entry in source.getState().getEntries()) {
            // Reference the current installable item
            val item = entry.getCurrent()
            // Skip the item if it matches the item to skip
            if (!item.hasSameInstallPath(skipItem)) {
                // Determine the description text for the installable item
                val description = describe(item)
                if (description != null) {
                    // Compute or update the map entry for the given item's name
                    map.compute(description, ItemListAdder(item))
                }
            }
            if (session == null) {
                break
            }
        }

        // Return the map of names to lists of installable items
        return map
    }

    companion object {
        // Array to store a set of decoded strings
        private val strings: Array<String> = Array(10) { "" }

        // Splits the encoded data into length-prefixed chunks and decodes each of them
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String> {
            val ss = arrayOfNulls<String>(10)
            var i = 0
            var s = ""
            var length = s.length
            var chunkLength = 4
            var offset = -1
            outer@ while (true) {
                var key = 36
                offset++
                var chunk = s.substring(offset, offset + chunkLength)
                var secondBlock = false
                while (true) {
                    val value = decodeString(key, decodeChars(chunk))
                    if (secondBlock) {
                        ss[i++] = value
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = s[offset].code
                        } else {
                            return ss as Array<String>
                        }
                    } else {
                        ss[i++] = value
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = s[offset].code
                            continue@outer
                        }
                        // Switch over to the second block of encoded data
                        s = ""
                        length = s.length
                        chunkLength = 53
                        offset = -1
                    }
                    key = 35
                    offset++
                    chunk = s.substring(offset, offset + chunkLength)
                    secondBlock = true
                }
            }
        }

        private fun decodeChars(s: String): CharArray {
            // Convert the encoded string to a character array
            val cs = s.toCharArray()
            // XOR the first character of a short string
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x46).toChar()
            }
            return cs
        }

        private fun decodeString(key: Int, cs: CharArray): String {
            // Loop through the character array
            var i2 = 0
            while (i2 < cs.size) {
                val i5 = when (i2 % 7) {
                    0 -> 33
                    1 -> 125
                    2 -> 6
                    3 -> 40
                    4 -> 56
                    5 -> 107
                    else -> 70
                }
                cs[i2] = (cs[i2].code xor (key xor i5)).toChar()
                i2++
            }
            return String(cs).intern()
        }
    }
}
