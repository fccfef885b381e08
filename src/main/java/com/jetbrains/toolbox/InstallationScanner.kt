/*
 * Finds installed builds in three passes and registers each one through the base class's addItem
 * or scanDirectory. First it walks subkeys under one root key in both HKCU and HKLM, in both
 * registry views. For each, it works out an install directory, and if that directory and two more
 * values are present it passes the directory to scanDirectory. Second, it reads versioned subkeys
 * under another HKLM root and adds an item for each version whose executable exists, plus items
 * for matching HKCU subkeys. Third, it enumerates VisualStudio2017 instances and adds an item per
 * instance, plus one for each matching local data directory. Every key, value name and log text
 * comes from the companion's strings table, and the companion's helpers decode length-prefixed,
 * XOR-masked blocks.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Scanner whose single override does all discovery and reports results to AbstractAppScanner,
 * which is built with the given BuildLocator.
 */
class InstallationScanner(locals: BuildLocator) : AbstractAppScanner(locals) {
    /**
     * Runs the three passes in a fixed order, so items from the registry passes are added before
     * the instance-based ones.
     */
    public override fun onScanComplete() {
        val hklm = RegistryHive.RegistryHive_HKLM
        val hkcu = RegistryHive.RegistryHive_HKCU
        // HKCU is visited before HKLM, and each hive is read in both views, so the same subkey can
        // be reached up to four times.
        for (registryHive: RegistryHive in listOf(hkcu, hklm)) {
            for (wow6432: Boolean in listOf(true, false)) {
                // Root key from strings table slot 17, shared by every read in this pass.
                val rootKey = Companion.strings[17]
                for (key: String in PathRegistry.listSubKeys(registryHive, rootKey, wow6432)) {
                    // Only subkeys that isIgnoredApp returns true for are examined; all others are
                    // skipped without logging.
                    if (isIgnoredApp(key)) {
                        var stringBuilder = StringBuilder()
                        stringBuilder.append("").append(rootKey)
                            .append('\\').append(key)
                        // First choice for the install directory is the value named by slot 20; a
                        // non-empty result is used as is, without checking that it exists here.
                        val readRegistryValue =
                            PathRegistry.readRegistryValue(
                                registryHive,
                                stringBuilder.toString(),
                                Companion.strings[20],
                                wow6432
                            )
                        val installDir: String
                        if (readRegistryValue.length > 0) {
                            installDir = readRegistryValue
                        } else {
                            // Fallback: the value named by slot 5 is read as a file path, and the
                            // install directory is two levels above that file.
                            stringBuilder = StringBuilder()
                            stringBuilder.append("").append(rootKey)
                                .append('\\').append(key)
                            val readRegistryValue1 =
                                PathRegistry.readRegistryValue(
                                    registryHive,
                                    stringBuilder.toString(),
                                    Companion.strings[5],
                                    wow6432
                                )
                            if (readRegistryValue1.length > 0) {
                                val file = File(readRegistryValue1)
                                if (file.exists()) {
                                    // For a value like /a/b/bin/app.exe, parentFile is /a/b/bin
                                    // and its parent /a/b becomes installDir.
                                    installDir = file.parentFile.parent
                                } else {
                                    installDir = ""
                                }
                            } else {
                                installDir = ""
                            }
                        }
                        // Each read rebuilds the same rootKey\key path; these two values are only
                        // used for the guard and the log line below.
                        var stringBuilder2 = StringBuilder()
                        stringBuilder2.append("").append(rootKey)
                            .append('\\').append(key)
                        val readRegistryValue2 =
                            PathRegistry.readRegistryValue(
                                registryHive,
                                stringBuilder2.toString(),
                                Companion.strings[2],
                                wow6432
                            )
                        stringBuilder2 = StringBuilder()
                        stringBuilder2.append("").append(rootKey)
                            .append('\\').append(key)
                        val readRegistryValue3 =
                            PathRegistry.readRegistryValue(
                                registryHive,
                                stringBuilder2.toString(),
                                Companion.strings[27],
                                wow6432
                            )
                        // An entry counts only when installDir is non-empty and exists on disk and
                        // both extra values are non-empty; otherwise it is dropped silently.
                        if (installDir != "" && File(installDir).exists() && readRegistryValue2 != "" && readRegistryValue3 != "") {
                            Logger.info(
                                Companion.strings[18] + installDir + ' ' + readRegistryValue2 + (Companion.strings[19] + readRegistryValue3 + ')')
                            )
                            stringBuilder2 = StringBuilder()
                            stringBuilder2.append("").append(rootKey)
                                .append('\\').append(key)
                            // scanDirectory gets the install directory plus one more value (slot
                            // 4) read from the same key, so scanning of its contents is left to
                            // the base class.
                            scanDirectory(
                                installDir,
                                PathRegistry.readRegistryValue(registryHive, stringBuilder2.toString(), Companion.strings[4], wow6432)
                            )
                        }
                    }
                }
            }
        }
        // Second pass reads versioned subkeys under this root in HKLM only, in both views, and
        // looks for the executable named by slot 1 in each directory.
        val rootKey = Companion.strings[31]
        val exeName = Companion.strings[1]
        for (wow6432: Boolean in listOf(true, false)) {
            for (version: String in PathRegistry.listSubKeys(hklm, rootKey, wow6432)) {
                // The key path is the root followed by the version subkey name, and the value
                // named by slot 21 gives that version's directory.
                val installDir =
                    PathRegistry.readRegistryValue(
                        hklm,
                        rootKey + "" + version,
                        Companion.strings[21],
                        wow6432
                    )
                if (installDir != "" && File(installDir).exists()) {
                    val file = File(installDir, exeName)
                    // A directory without the executable is logged and skipped, so no item is
                    // added and HKCU is not searched for that version.
                    if (!file.exists()) {
                        Logger.info(
                            Companion.strings[7] + installDir + Companion.strings[23] + file + Companion.strings[16]
                        )
                    } else {
                        Logger.info(
                            Companion.strings[6] + version + Companion.strings[3] + installDir
                        )
                        // The display name is the slot 11 prefix followed by KeyMapping's entry
                        // for the version, or the raw version when there is no mapping, e.g. an
                        // unmapped 12.0 gives prefix + 12.0.
                        val presentableVersion: String = Companion.strings[11] + (KeyMapping.getMappings().get(version) ?: version)
                        addItem(
                            VsFeedItemFactory.factory.createFeedItem(
                                file,
                                version,
                                "",
                                null,
                                presentableVersion
                            )
                        )
                        // HKCU subkeys under the same root are matched against the version, and
                        // each match adds another item for the same executable with a hive suffix.
                        for (subKey: String in PathRegistry.listSubKeys(hkcu, rootKey, wow6432)) {
                            if (subKey.startsWith(version) && !subKey.startsWith(version + "") && subKey != version) {
                                // The hive is whatever follows the version, e.g. version 12.0 and
                                // subKey 12.0Exp give Exp.
                                val hive = subKey.substring(version.length)
                                Logger.info(
                                    Companion.strings[35] + hive
                                )
                                addItem(
                                    VsFeedItemFactory.factory.createFeedItem(
                                        file,
                                        version,
                                        hive,
                                        null,
                                        presentableVersion
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
        // Third pass takes instances from VisualStudio2017.enumerateInstances and logs each one
        // before checking its install path.
        for (instance: VisualStudio2017Instance in VisualStudio2017.enumerateInstances()) {
            Logger.info(
                Companion.strings[32] + instance.instanceId + ' ' + instance.displayName + ' ' + instance.version + Companion.strings[10] + instance.installPath
            )
            if (File(instance.installPath).exists()) {
                val exeFile = File(
                    instance.installPath,
                    Companion.strings[24]
                )
                // A missing executable is only warned about, so that instance gets no item and no
                // hive search.
                if (!exeFile.exists()) {
                    Logger.warn(
                        Companion.strings[15] + exeFile.path + Companion.strings[34] + Companion.strings[0] + instance.installPath + Companion.strings[26]
                    )
                } else {
                    // Base item for the instance with an empty hive; its id and display name are
                    // passed as strings.
                    addItem(
                        VsFeedItemFactory.factory.createFeedItem(
                            exeFile,
                            instance.version,
                            "",
                            instance.instanceId.toString(),
                            instance.displayName.toString()
                        )
                    )
                    // Per-instance hive directories are looked for under the local data path, two
                    // levels down through slots 33 and 12.
                    val dataDir: File = FileUtils.resolveFile(
                        FileUtils.resolveFile(
                            File(AppPaths.instance.getLocalDataPath()),
                            Companion.strings[33]
                        ), Companion.strings[12]
                    )
                    Logger.info(dataDir.getPath())
                    // The version is split on dots so its first two parts can go into the
                    // directory prefix, e.g. 16.4.29519.181 gives 16 and 4.
                    val versionParts: List<String> = instance.version.split('.')
                    // A version with fewer than two parts, such as 16, skips the hive search,
                    // leaving only the base item.
                    if (versionParts.size >= 2) {
                        val sb = StringBuilder()
                        sb.append("")
                            .append(versionParts[0])
                        sb.append("")
                        sb.append(versionParts[1])
                        sb.append("")
                        sb.append(instance.instanceId)
                        // Prefix built from major, minor and the instance id, in that order.
                        val prefix: String = sb.toString()
                        // listFiles returns null when dataDir is missing or unreadable, which
                        // becomes an empty list below.
                        val listFiles: Array<File>? = dataDir.listFiles(
                            NamePatternDirectoryFilter(prefix)
                        )
                        val list: List<String>
                        if (listFiles != null) {
                            val names: ArrayList<String> = ArrayList(listFiles.size)
                            for (dir: File in listFiles) {
                                names.add(dir.getName())
                            }
                            list = names.toList()
                        } else {
                            list = emptyList()
                        }
                        val it = list.iterator()
                        while (it.hasNext()) {
                            val name = it.next()
                            // A name equal to the prefix is skipped because the base item already
                            // covers it; only longer names yield a hive.
                            if (name != prefix && name.startsWith(prefix)) {
                                // The hive is the text after the prefix, e.g. prefix followed by
                                // Exp gives Exp.
                                val hive: String = name.substring(prefix.length)
                                Logger.info(
                                    Companion.strings[14] + FileUtils.resolveFile(
                                        dataDir,
                                        name
                                    ).getPath()
                                )
                                addItem(
                                    VsFeedItemFactory.factory.createFeedItem(
                                        exeFile,
                                        instance.version.toString(),
                                        hive,
                                        instance.instanceId.toString(),
                                        instance.displayName.toString()
                                    )
                                )
                            }
                        }
                    }
                }
            } else {
                // An instance whose install path does not exist is only warned about and adds
                // nothing.
                Logger.warn(
                    Companion.strings[9] + instance.installPath + Companion.strings[28]
                )
            }
        }
    }

    companion object {
        /**
         * Table of 36 strings indexed by slot throughout onScanComplete, the same size
         * decodeStrings allocates.
         */
        private val strings: Array<String> = Array(36) { "" }

        // Builds the string table from two encoded blocks
        private fun decodeStrings(): Array<String> {
            // Slots start as null, and the unchecked cast below assumes the two blocks together
            // fill all 36.
            val decoded = arrayOfNulls<String>(36)
            // The first block fills from slot 0 and returns the next free slot, so the second
            // block continues right after it.
            val count = decodeBlock("", 19, 18, decoded, 0)
            decodeBlock("", 16, 74, decoded, count)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        // Each block holds length-prefixed entries; the length of the first entry is passed in
        private fun decodeBlock(block: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            // count is the next output slot and index the read position in block.
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                // Each entry is cut from block, given the single-character adjustment, decoded
                // with key, and stored in the next slot.
                out[count++] = decode(key, prepare(block.substring(index, index + length)))
                index += length
                // Stops once the read position reaches the end, returning how many slots are now
                // filled.
                if (index >= block.length) {
                    return count
                }
                // The character after each entry holds the next entry's length; e.g. with
                // firstLength 3, the entry is chars 0–2, char 3 gives the next length, and the
                // next entry starts at 4.
                length = block[index].code
                index++
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Entries shorter than two characters get their first character XORed with 0x76 before
            // decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x76).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles through seven constants by position, e.g. position 9 gives 9 % 7
                // = 2 and mask 126.
                val mask = when (i % 7) {
                    0 -> 39
                    1 -> 46
                    2 -> 126
                    3 -> 28
                    4 -> 124
                    5 -> 3
                    else -> 118
                }
                // Each character is XORed with key xor mask, e.g. key 18 at position 0 uses 18 xor
                // 39 = 53; XOR undoes itself, so the same step encodes and decodes.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
