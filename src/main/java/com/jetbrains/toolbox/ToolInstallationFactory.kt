/*
 * Builds ToolInstallation objects from either a Build or a JSON object, and names uninstaller
 * files inside an install directory. All four public create overloads funnel into createItem, and
 * the JSON ones first decode the object into a Build through JsonUtils.json. Overloads that take a
 * Windows uninstaller file reuse installPath as the app path and mark the result as detected.
 * Those that take an explicit appPath mark it not detected and store no uninstaller.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonObject
import com.jetbrains.toolbox.Build
import java.io.File
import java.util.Comparator

class ToolInstallationFactory {
    /**
     * Exposes the same comparator as the ToolInstallation companion, so both order by install
     * path.
     */
    val comparator: Comparator<ToolInstallation>
        get() = ToolInstallation.comparator
    /**
     * Appends table entry 10 to the directory, while the File overload below appends entry 5.
     * Neither checks that the resulting file exists.
     */
    fun getUninstaller(installDir: String) = File(installDir, strings[10])
    fun getUninstaller(installDir: File) = File(installDir, strings[5])

    fun create(baseItem: JsonObject, installPath: String, channel: ToolInstallState, windowsUninstallerFile: String?) =
        createFromJson(baseItem, installPath, installPath, channel, windowsUninstallerFile, true)

    /**
     * The only create overload that forwards a title; every other one leaves the title empty.
     */
    fun create(baseItem: Build, installPath: String, channel: ToolInstallState, windowsUninstallerFile: String?, title: String) =
        createItem(baseItem, installPath, installPath, channel, windowsUninstallerFile, true, title)

    fun create(baseItem: JsonObject, installPath: String, appPath: String, channel: ToolInstallState) =
        createFromJson(baseItem, installPath, appPath, channel, null, false)

    fun create(baseItem: Build, installPath: String, appPath: String, channel: ToolInstallState) =
        createItem(baseItem, installPath, appPath, channel, null, false)

    private fun createFromJson(
        baseItem: JsonObject,
        installPath: String, appPath: String,
        channel: ToolInstallState,
        windowsUninstallerFile: String?,
        detected: Boolean
    ): ToolInstallation {
        // Decoding throws if the JSON does not match the Build serializer, so no installation is
        // created in that case.
        val item = JsonUtils.json.decodeFromJsonElement(Build.serializer(), baseItem)
        return createItem(item, installPath, appPath, channel, windowsUninstallerFile, detected)
    }

    private fun createItem(
        baseItem: Build, installPath: String,
        appPath: String,
        channel: ToolInstallState,
        windowsUninstallerFile: String?,
        detected: Boolean,
        title: String = ""
    ): ToolInstallation {

        // For a path that exists, File.path stores its normalized form, for example "/opt//app"
        // becomes "/opt/app" on Unix. A missing path is kept exactly as given.
        val installDir = File(installPath)
        val appDir = File(appPath)
        // isHidden is left at its default of false, and withHidden yields a copy with the flag
        // set.
        return ToolInstallation(
            baseItem,
            channel,
            if (installDir.exists()) installDir.path else installPath,
            if (appDir.exists()) appDir.path else appPath,
            detected,
            windowsUninstallerFile,
            title = title
        )
    }

    private companion object {
        val strings = Array(15) { "" }

        /** Decodes the encoded string table: two blobs, each made of length-prefixed chunks. */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(15)
            var count = 0
            var blob = ""
            var length = blob.length
            var chunkLength = 45
            var key = 69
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
                chunkLength = 7
                key = 9
                position = -1
            }
            return decoded as Array<String>
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x41).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 82
                    1 -> 23
                    2 -> 2
                    3 -> 10
                    4 -> 120
                    5 -> 48
                    else -> 65
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

}
