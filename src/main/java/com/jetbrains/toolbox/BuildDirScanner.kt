/*
 * Finds installed tool builds on disk by walking a three-level tree under the scanned directory
 * (product folder, then channel folder, then build folder) and turning each build folder into a
 * ToolInstallation. listBuilds does the walk and asks the BuildLocator for the channel state.
 * loadBuild reads a JSON Build description from the file that the installation factory names for
 * that folder, checks it, and creates the installation. A failure inside one build is logged and
 * skipped, so the rest of the scan continues.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ArchiveKind
import com.jetbrains.toolbox.Build
import org.tinylog.kotlin.Logger
import java.io.File

class BuildDirScanner(private val directory: File) {
    fun listBuilds(locator: BuildLocator): List<ToolInstallation> {
        val buildDir = FileUtils.resolveFile(directory, STRINGS[1])
        // listFiles returns null for a missing or unreadable directory, so a missing tree gives an
        // empty list instead of an error.
        val ideEns = buildDir.listFiles() ?: emptyArray()

        val items = mutableListOf<ToolInstallation>()
        Logger.debug("${STRINGS[2]}$buildDir ${ideEns.joinToString()}")
        for (ide in ideEns) {
            if (!ide.isDirectory) continue
            val channelEns = ide.listFiles() ?: emptyArray()
            Logger.debug("${STRINGS[16]}$ide")
            for (channel in channelEns) {
                if (!channel.isDirectory) continue
                val buildEns = channel.listFiles() ?: emptyArray()
                Logger.debug("${STRINGS[18]}${buildEns.joinToString()}")
                // Each build entry has its own try block, so an exception from the locator or from
                // loadBuild drops only that entry.
                buildEns.forEach {
                    try {
                        if (it.name != STRINGS[23] && it.isDirectory) {
                            // The locator is called again for every build folder, with the channel
                            // directory, the product folder name and the channel folder name.
                            val state = locator.locate(channel, ide.name, channel.name, false)
                            // The build folder's path is passed as the build id, so build ids
                            // produced by the scan are filesystem paths.
                            loadBuild(state, it.path)?.let { state -> items.add(state) }
                        }
                    } catch (e: Throwable) {
                        Logger.error(e, "${STRINGS[0]}$it${STRINGS[20]}$channel${STRINGS[24]}$ide")
                    }
                }
            }
        }
        return items
    }

    /**
     * Resolves one build through the same checks as the directory scan, with buildId taken as the
     * build folder path.
     */
    fun findBuild(channel: ToolInstallState, buildId: String, item: Build): ToolInstallation? {
        return loadBuild(channel, buildId)
    }

    private fun loadBuild(channel: ToolInstallState, buildId: String): ToolInstallation? {
        val cacheFile = ToolInstallation.factory.getUninstaller(buildId)
        // If the file is missing, or a directory has that name, the folder has no readable build
        // description.
        if (!cacheFile.exists() || !cacheFile.isFile) {
            Logger.debug("${STRINGS[25]}$buildId")
            return null
        }

        // Descriptions over 5 MiB (5,242,880 bytes) are rejected before readText loads them into
        // memory.
        if (cacheFile.length() > 5 * 1024 * 1024) {
            Logger.debug("${STRINGS[7]}${cacheFile.absolutePath}")
            return null
        }

        val build = try {
            JsonUtils.json().decodeFromString(Build.serializer(), cacheFile.readText())
        } catch (e: Throwable) {
            Logger.debug("${STRINGS[21]}${cacheFile.absolutePath}")
            return null
        }

        var toolPath = buildId
        // On macOS, Dmg and Zip builds point at the single entry inside the build folder. If that
        // lookup fails, a Zip build keeps the folder path, but a Dmg build is discarded.
        if (PlatformInfo.isMacOs() && (build.fileSetting.archiveKind == ArchiveKind.Dmg
                    || build.fileSetting.archiveKind == ArchiveKind.Zip)
        ) {
            try {
                toolPath = FileUtils.findSingleFile(File(toolPath)).absolutePath
            } catch (e: Throwable) {
                if (build.fileSetting.archiveKind == ArchiveKind.Dmg) {
                    Logger.debug("${STRINGS[19]}${build.displayName()}")
                    return null
                }
            }
        }

        val toolInstallation = ToolInstallation.factory.create(build, buildId, toolPath, channel)
        // Installations that the factory reports as incomplete are left out.
        if (!toolInstallation.isComplete) {
            Logger.debug("${STRINGS[10]}${cacheFile.absolutePath}")
            return null
        }
        Logger.debug("${STRINGS[14]}$buildId $toolInstallation")
        return toolInstallation
    }

    companion object {
        private val STRINGS: Array<String> = Array(26) { "" }

        // the string table is stored as two encoded segments of length-prefixed chunks
        private fun decodeStrings(): Array<String> {
            // Chunks are read in sequence. The character before each chunk gives that chunk's
            // length, and the first length and the key for each segment are set in code. When the
            // first segment runs out, the loop moves to the second segment. The table has 26
            // slots, so the two segments together can hold at most 26 chunks.
            val table = Array(26) { "" }
            var count = 0
            var blob = ""
            var chunk = '\u0015'.code
            var key = 20
            var pos = -1
            var lastSegment = false
            while (true) {
                // Steps past the length character, so pos points at the first character of the
                // chunk.
                pos++
                table[count++] = decode(key, seed(blob.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < blob.length) {
                    chunk = blob[pos].code
                    continue
                }
                if (lastSegment) break
                lastSegment = true
                blob = ""
                chunk = '\u0004'.code
                key = 79
                pos = -1
            }
            return table
        }

        private fun seed(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-character chunks get this extra XOR before the shared decode step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x73).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 95
                    1 -> 75
                    2 -> 83
                    3 -> 7
                    4 -> 47
                    5 -> 103
                    else -> 115
                }
                // Each character is XORed with the key combined with a mask picked by its position
                // modulo 7, so the pattern repeats every seven characters. The result is interned.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
