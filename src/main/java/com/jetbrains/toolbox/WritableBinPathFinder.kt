package com.jetbrains.toolbox

import java.io.File

/**
 * Finds a writable directory that is listed in [pathValue].
 * This class performs checks for Linux and macOS platforms.
 */
class WritableBinPathFinder(
    private val pathValue: String = System.getenv(strings[1]) ?: ""
) {

    /**
     * Returns the writable directory found, or null if none was found.
     */
    val writablePath: String? = findWritablePath()

    fun find(): String? = writablePath

    /**
     * Attempts to find a writable directory for Linux and macOS.
     */
    private fun findWritablePath(): String? {
        val candidate = when {
            PlatformInfo.isLinux() -> findWritableHomePath()
            PlatformInfo.isMacOs() -> findWritableDefaultPath()
            else -> null
        }

        return candidate?.takeIf { containsPathEntry(it) }
    }

    private fun findWritableHomePath(): String? {
        val localBinPath = FileUtils.resolveFile(ToolboxPaths.instance.homeDir, strings[0])
        if (isWritableDirectory(localBinPath)) {
            return localBinPath.canonicalPath
        }

        val userLocalBinPath = FileUtils.resolveFile(FileUtils.resolveFile(ToolboxPaths.instance.homeDir, strings[5]), strings[3])
        if (isWritableDirectory(userLocalBinPath)) {
            return userLocalBinPath.canonicalPath
        }

        return null
    }

    private fun findWritableDefaultPath(): String? {
        val defaultPath = strings[2]
        return defaultPath.takeIf { isWritableDirectory(File(it)) }
    }

    /**
     * Checks whether the directory exists and is writable by the current user.
     */
    private fun isWritableDirectory(dir: File): Boolean =
        dir.isDirectory && dir.canWrite()

    /**
     * Returns true if pathValue contains the provided path entry (split by OS-specific separator).
     */
    private fun containsPathEntry(value: String): Boolean {
        val separatorChars = if (PlatformInfo.isWindows()) charArrayOf(';') else charArrayOf(':')
        return pathValue.split(*separatorChars).contains(value)
    }

    companion object {
        // Encoded string table, decoded when the class is initialized.
        private val strings: Array<String> = Array(6) { "" }

        private fun decodeStringTable(): Array<String> {
            val table = arrayOfNulls<String>(6)
            var count = 0
            // Each packed block holds length-prefixed entries; only the first entry's length is given here.
            for ((packed, firstLength, key) in listOf(Triple("", 3, 97), Triple("", 4, 84))) {
                var length = firstLength
                var position = -1
                while (true) {
                    position++
                    table[count++] = decodeString(key, flipShortString(packed.substring(position, position + length)))
                    position += length
                    if (position >= packed.length) break
                    length = packed[position].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun flipShortString(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x39).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 68
                    1 -> 108
                    2 -> 13
                    3 -> 30
                    4 -> 63
                    5 -> 15
                    else -> 57
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
