/*
 * Keeps a product's vmoptions backup file in line with its configured defaults. `writeVmoptions`
 * fills a temp directory from an earlier location, applies it to the backup file through
 * `FilePaths.withVmOptions`, and then calls `applyDefaults`. `applyDefaults` strips incompatible
 * options and calls `syncVmoptions`, which raises the heap setting to the default, sets a required
 * property and drops properties that point to missing paths under the user directory. `migrate`
 * carries user edits across a change of default content, and `resetVmoptions` overwrites the
 * backup with the defaults before applying them. Property keys and log messages are read from the
 * `STRINGS` table by index.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class VmoptionsManager {
    /**
     * The temp directory is filled only when it does not exist yet, so an existing one is reused
     * as is. When no source directory is found, no directory is created and the `KeyRemover`
     * branch runs instead of `FilePathWriter`.
     */
    fun writeVmoptions(item: ToolboxContext, previous: ToolboxContext?) {
        val s = AppInfo.current()
        val tmp = FilePaths.getTempFileFor(item)
        if (!tmp.isDirectory) {
            findSourceDir(item, previous)?.let { sourceDir ->
                Files.createDirectory(tmp.toPath())
                FileCopier.copyTree(sourceDir, tmp)
            }
        }
        if (tmp.isDirectory) {
            FilePaths.withVmOptions(FilePaths.getBackupFile(item), FilePathWriter(tmp))
            if (s == null) {
                FilePaths.withVmOptions(FilePaths.getBackupFile(item), KeyRemover)
            }
        } else {
            FilePaths.withVmOptions(FilePaths.getBackupFile(item), KeyRemover)
        }
        applyDefaults(item)
    }

    /**
     * The previous context's temp directory is preferred over the item's config directory. The
     * first candidate that is an existing directory wins, and the result is null when neither
     * qualifies.
     */
    private fun findSourceDir(item: ToolboxContext, previous: ToolboxContext?) : File? {
        val srcDir = listOfNotNull(
                previous?.let { FilePaths.getTempFileFor(it) },
                item.item.config?.dir
        ).firstOrNull { it.isDirectory }
        srcDir?.let { Logger.info("${STRINGS[36]}$it") }
        return srcDir
    }

    /**
     * Merges three inputs: the user's current file, the previous defaults and the next defaults.
     * For example, say the previous defaults hold `-Da=1`, the next defaults hold `-Db=2`, and the
     * user file holds `-Da=1` and `-Dc=3`. Then `-Da=1` is dropped, `-Dc=3` is kept, and `-Db=2`
     * is merged in as new.
     */
    fun migrate(vmoptionsPath: File, previousVmoptionsContent: String, nextVmoptionsContent: String) {
        val s2 = AppInfo.current()
        val original = vmoptionsPath.readText(AppSettings.fileCharset)
        val originalVmoptions = VmoptionsFile.parser.parse(original)

        val trimmedPreviousLines = ArrayList<String>()
        for (line in previousVmoptionsContent.lines()) {
            trimmedPreviousLines.add(line.trim())
            if (s2 == null) break
        }
        val previousVmoptionsLines = ArrayList<String>()
        for (line in trimmedPreviousLines) {
            if (line.isBlank()) continue
            previousVmoptionsLines.add(line)
            if (s2 == null) break
        }
        // Parsed as a whole so that its leading option can be compared with the user's own below.
        val previousVmoptionsFile = VmoptionsFile.parser.parse(previousVmoptionsContent)

        val trimmedNextLines = ArrayList<String>()
        for (line in nextVmoptionsContent.lines()) {
            trimmedNextLines.add(line.trim())
            if (s2 == null) break
        }
        val nextVmoptionsLines = ArrayList<String>()
        for (line in trimmedNextLines) {
            if (line.isBlank()) continue
            nextVmoptionsLines.add(line)
            if (s2 == null) break
        }
        // remove entries that came with the previous defaults and are no longer in the next ones,
        // keep all other non-blank lines as they are

        val originalVmoptionsLines = ArrayList<String>()
        for (line in original.lines()) {
            // The test uses the trimmed line, but the untrimmed text is what is kept, so the
            // user's indentation survives.
            if (line.isBlank() || (previousVmoptionsLines.contains(line.trim()) &&
                            !nextVmoptionsLines.contains(line.trim()))) continue
            originalVmoptionsLines.add(line)
            if (s2 == null) break
        }

        val mergedVmoptions =
                VmoptionsFile.parser.fromLines(originalVmoptionsLines)
        val addedSinceLastInstall = ArrayList<String>()
        for (current in nextVmoptionsLines) {
            // A line present in both default sets is not re-added, so a line the user deleted
            // stays deleted.
            if (previousVmoptionsLines.contains(current.trim())) continue
            addedSinceLastInstall.add(current)
            if (s2 == null) break
        }

        mergedVmoptions.mergeFrom(
                VmoptionsFile.parser.fromLines(addedSinceLastInstall)
        )

        originalVmoptions.leadingOption?.let { s3 ->
            if (s3 != previousVmoptionsFile.leadingOption ?: "") {
                mergedVmoptions.setLeadingOption(s3)
            }
        }

        // These four properties are copied back from the user's file whenever present, overriding
        // whatever the merge produced.
        for (key in listOf(STRINGS[5], STRINGS[0], STRINGS[17], STRINGS[10])) {
            originalVmoptions.getProperty(key)?.let { value ->
                mergedVmoptions.setProperty(key, value)
            }
            if (s2 == null) break
        }

        mergedVmoptions.save(vmoptionsPath)
        // `syncVmoptions` reads the file from disk, so it must run after `save`.
        syncVmoptions(vmoptionsPath, nextVmoptionsContent)
    }

    /**
     * Each entry is used as a line prefix, so one key can remove several lines.
     */
    fun removeOptions(vmoptionsPath: File, incompatibleOptions: List<String>) {
        val s1 = AppInfo.current()
        val vmoptions = VmoptionsFile.parser.parseFile(vmoptionsPath)
        for (key in incompatibleOptions) {
            vmoptions.removeLinesWithPrefix(key)
            if (s1 == null) break
        }
        vmoptions.save(vmoptionsPath)
    }

    /**
     * Throws if the item has no config. Incompatible options are removed first so the sync works
     * on the cleaned file.
     */
    fun applyDefaults(item: ToolboxContext, force: Boolean = false) {
        val itemDefaults = item.item.config!!
        val backupVmoptions = FilePaths.getBackupFile(item)

        removeOptions(backupVmoptions, itemDefaults.incompatibleOptions)
        syncVmoptions(backupVmoptions, itemDefaults.defaultVmoptions, force)
    }

    /**
     * Returns after logging an error when the file is missing or the defaults lack a leading
     * option or heap size. The file is written only when something changed or `force` is set.
     */
    fun syncVmoptions(vmoptionsPath: File, defaultVmoptionsContent: String, force: Boolean = false) {
        val s1 = AppInfo.current()
        if (!vmoptionsPath.exists()) {
            Logger.error("${STRINGS[20]}$vmoptionsPath")
            return
        }
        val defaults = VmoptionsFile.parser.parse(defaultVmoptionsContent)
        val currentVmoptions = VmoptionsFile.parser.parseFile(vmoptionsPath)
        val defaultLeadingOption = defaults.leadingOption
        val defaultHeapMb = defaults.heapMb
        if (defaultLeadingOption == null || defaultHeapMb == null) {
            Logger.error("${STRINGS[3]}$vmoptionsPath")
            return
        }

        // Seeding with `force` makes the file be rewritten even when no check below changes it.
        var modified = force
        run {
            val heapMbProperty = currentVmoptions.heapMb
            // A file with no heap value gets the default leading option.
            if (heapMbProperty == null) {
                Logger.warn("${STRINGS[23]}$vmoptionsPath${STRINGS[21]}$defaultLeadingOption")
                currentVmoptions.setLeadingOption(defaultLeadingOption)
                modified = true
                if (s1 != null) return@run
            }
            // Heap values are only raised, never lowered: with a default of 750, a current 512 is
            // replaced while 2048 is kept.
            if (heapMbProperty!! < defaultHeapMb) {
                Logger.warn("${STRINGS[22]}$heapMbProperty${STRINGS[4]}$defaultHeapMb${STRINGS[6]}$defaultLeadingOption${STRINGS[27]}$vmoptionsPath")
                currentVmoptions.setLeadingOption(defaultLeadingOption)
                modified = true
            }
        }

        if (currentVmoptions.getProperty(STRINGS[9]) != STRINGS[37]) {
            Logger.info("${STRINGS[31]}$vmoptionsPath")
            currentVmoptions.setProperty(STRINGS[30], STRINGS[14])
            modified = true
        }

        // drop properties that point to missing paths inside the user directory
        val userHome = AppPaths.instance.userDir.canonicalPath

        for (key in listOf(STRINGS[34], STRINGS[19], STRINGS[18], STRINGS[2])) {
            currentVmoptions.getProperty(key)?.let {
                val simlink = File(it)
                // Only paths that do not exist are candidates, and among those only ones under the
                // user directory are removed; missing paths elsewhere are left alone.
                if (!simlink.exists()) {
                    val path = simlink.canonicalPath
                    if (path.startsWith(userHome)) {
                        Logger.debug("$key=${simlink.canonicalPath}${STRINGS[28]}")
                        currentVmoptions.removeProperty(key)
                        modified = true
                    }
                }
            }
            if (s1 == null) break
        }

        if (modified) {
            Logger.info("${STRINGS[15]}$vmoptionsPath")
            currentVmoptions.save(vmoptionsPath)
        }
    }

    /**
     * The backup is replaced wholesale with the default text. `applyDefaults` then still runs the
     * incompatible-option removal and the sync on it.
     */
    fun resetVmoptions(item: ToolboxContext) {
        val itemDefaults = item.item.config!!
        val backupVmoptions = FilePaths.getBackupFile(item)
        val defaultVmoptions = itemDefaults.defaultVmoptions
        Logger.info("${STRINGS[35]}$backupVmoptions${STRINGS[25]}${STRINGS[39]}$defaultVmoptions${STRINGS[33]}")
        backupVmoptions.writeText(defaultVmoptions, AppSettings.fileCharset)
        applyDefaults(item)
    }

    companion object {
        /**
         * Creates a new instance on each call, which works because the class holds no fields.
         */
        fun applyDefaults(item: ToolboxContext) = VmoptionsManager().applyDefaults(item)

        /**
         * Indexed by fixed positions throughout the class; every index used is below 41.
         */
        private val STRINGS: Array<String> = Array(41) { "" }

        // builds the string table used by this class from its encoded form
        private fun decodeStrings(): Array<String> {
            val decoded = Array(41) { "" }
            var count = 0
            var encoded = ""
            var length = "".length
            var chunkLength = 16
            var offset = -1
            outer@ while (true) {
                var key = 111
                offset++
                var chunk = encoded.substring(offset, offset + chunkLength)
                var stage = -1
                while (true) {
                    val value = decode(key, toChars(chunk))
                    if (stage == 0) {
                        decoded[count++] = value
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = encoded[offset].code
                        } else {
                            return decoded
                        }
                    } else {
                        decoded[count++] = value
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = encoded[offset].code
                            continue@outer
                        }
                        encoded = ""
                        length = "".length
                        chunkLength = 6
                        offset = -1
                    }
                    key = 57
                    offset++
                    chunk = encoded.substring(offset, offset + chunkLength)
                    stage = 0
                }
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // As in the object-level table, a one-character chunk gets an extra XOR, here with
                // 0x73.
                chars[0] = (chars[0].code xor 0x73).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 47
                    1 -> 110
                    2 -> 64
                    3 -> 108
                    4 -> 67
                    5 -> 54
                    else -> 115
                }
                // The mask depends on the position modulo 7, combined with the chunk's key by XOR.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
