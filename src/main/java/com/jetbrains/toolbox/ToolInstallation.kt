/*
 * Represents one installed build of a tool. It pairs a Build with its install state, its install
 * and app directories, detection and hidden flags, an optional uninstaller path and a title. Most
 * read-only properties forward to the wrapped Build or the channel. A ToolInstallationFactory
 * shared through the companion builds instances and resolves uninstaller files, which is the route
 * resolveInstallDir takes. Instances are immutable, so withHidden returns a copy, and equality and
 * hashing cover all eight constructor values while the shared comparator orders by install path
 * alone.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonObject
import com.jetbrains.toolbox.Build
import java.io.File
import java.util.Comparator

/**
 * In the shown factory, isDetected is true only for instances made through the overloads that take
 * a Windows uninstaller file, and appPath is read back only as a File through appDir.
 */
class ToolInstallation(
    override val item: Build,
    val channel: ToolInstallState,
    val installPath: String,
    private val appPath: String,
    val isDetected: Boolean = false,
    val uninstallerFile: String? = null,
    val isHidden: Boolean = false,
    private val title: String = ""
) : BaseImageItem {
    companion object {
        private val strings = Array(9) { "" }
        /**
         * A single factory instance is shared by every installation, and resolveInstallDir
         * delegates to it.
         */
        val factory = ToolInstallationFactory()
        /**
         * Orders installations by the lexicographic order of their installPath strings only, so
         * two installations with the same path compare as 0 even when their other fields differ.
         */
        val comparator: Comparator<ToolInstallation> =
            Comparator { first, second -> first.installPath.compareTo(second.installPath) }

        /** Decodes the encoded string table: two blobs, each made of length-prefixed chunks. */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(9)
            var count = 0
            var blob = ""
            var length = blob.length
            var chunkLength = 14
            var key = 90
            var position = -1
            var secondBlob = false
            while (true) {
                position++
                decoded[count++] = decode(key, unmask(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = blob[position].code
                    continue
                }
                if (secondBlob) break
                secondBlob = true
                blob = ""
                length = blob.length
                chunkLength = 10
                key = 57
                position = -1
            }
            return decoded as Array<String>
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 18
                    1 -> 57
                    2 -> 69
                    3 -> 90
                    4 -> 68
                    5 -> 52
                    else -> 122
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * With no argument, the installation's own installPath is used. The result comes from the File
     * overload of getUninstaller, which names a fixed entry inside that directory. Building the
     * File does not check that it exists.
     */
    fun resolveInstallDir(installDir: String? = null) = factory.getUninstaller(File(installDir ?: installPath))

    val name
        get() = item.name

    val version
        get() = item.version

    /**
     * A new File is built from the stored appPath string on each read.
     */
    override val appDir
        get() = File(appPath)

    val channelName
        get() = channel.location

    /**
     * Hands the whole installation to AppDirGuard, which makes the decision.
     */
    val isUninstallable: Boolean
        get() = AppDirGuard.canModify(this)

    val isNotDetected: Boolean
        get() = !isDetected
    /**
     * True only when the channel location and installPath are both non-empty and the Build reports
     * itself valid. For example, an empty installPath makes it false whatever the Build says.
     */
    val isComplete: Boolean
        get() = channelName.isNotEmpty() && installPath.isNotEmpty() && item.isValid

    /**
     * Concatenates a fixed prefix, the channel location, a fixed separator and the build number,
     * then closes with a brace.
     */
    fun describe() = strings[2] + channelName + strings[8] + item.buildInfo.number + '}'

    fun toJson(cutIcons: Boolean = false): JsonObject = item.toJson(cutIcons)

    /**
     * Every other constructor value is copied unchanged, so the copy differs only in isHidden, and
     * equals is false between the two whenever the flag changes.
     */
    fun withHidden(hidden: Boolean): ToolInstallation =
        ToolInstallation(item, channel, installPath, appPath, isDetected, uninstallerFile, hidden, title)

    fun hasSameInstallPath(other: ToolInstallation): Boolean {
        // Compares install paths only, unlike equals, which checks all eight values.
        return this.installPath == other.installPath
    }

    override fun toString(): String {
        // Joins a fixed prefix with the name, version and installPath, separated by single spaces.
        return strings[0] + item.name + ' ' + item.version + ' ' + installPath
    }

    override fun hashCode(): Int {
        // Mixes the same eight values that equals compares, multiplying by 31 at each step.
        // Booleans count as 1 or 0 and a null uninstallerFile counts as 0, which keeps hashCode
        // consistent with equals.
        var result = item.hashCode()
        result = 31 * result + channel.hashCode()
        result = 31 * result + installPath.hashCode()
        result = 31 * result + appPath.hashCode()
        result = 31 * result + (if (isDetected) 1 else 0)
        result = 31 * result + (uninstallerFile?.hashCode() ?: 0)
        result = 31 * result + (if (isHidden) 1 else 0)
        result = 31 * result + title.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Any other type, including null, is unequal.
        if (other !is ToolInstallation) return false

        return (this.item == other.item
            && this.channel == other.channel
            && this.installPath == other.installPath
            && this.appPath == other.appPath
            && this.isDetected == other.isDetected
            && this.uninstallerFile == other.uninstallerFile
            && this.isHidden == other.isHidden
            && this.title == other.title)
    }

}

/** An installation under the name the install pipeline uses. */
typealias ToolboxContext = ToolInstallation
