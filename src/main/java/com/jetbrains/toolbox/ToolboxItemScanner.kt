/*
 * Reads IDE-style XML configuration files to find recently opened project paths and turns each
 * path that still exists into a ToolItem with a name, canonical path, display path, timestamp and
 * two base64 icon variants. listCandidatePaths finds the configuration files to read, and
 * scanItems parses one of them, collects its paths into a map and then resolves each path on disk.
 * Every tag, attribute, file name and log text comes from the DECODED_STRINGS table in the
 * companion, indexed by position. The class has a private constructor, so all callers share the
 * companion's single instance.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ScanConfig
import java.io.File
import java.io.FileFilter
import java.time.Instant
import java.util.Base64
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class ToolboxItemScanner private constructor() {

    companion object {
        /**
         * The only instance, because the constructor is private.
         */
        val instance = ToolboxItemScanner()

        // Masked string table, unmasked once when the class is loaded.
        private val DECODED_STRINGS: Array<String> = Array(53) { "" }

        /**
         * Walks each encoded block in chunks and decodes every chunk into the next slot in order.
         * The first chunk of a block has a fixed length, and each later chunk's length is the
         * character just before it. After the first block ends, the loop switches once to a second
         * block with its own key and first-chunk length, then stops. Together the blocks must
         * yield no more than 53 chunks, or the slot index overruns the array.
         */
        private fun decodeStrings(): Array<String> = run {
            val slots = arrayOfNulls<String>(53)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunk = 15
            var offset = -1
            var key = 35
            var lastBlock = false
            while (true) {
                offset++
                slots[count++] = decode(key, toMaskedChars(encoded.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    // the next chunk's length precedes it
                    chunk = encoded[offset].code
                    continue
                }
                if (lastBlock) break
                // the second block is unmasked with its own key
                encoded = ""
                length = encoded.length
                chunk = 6
                offset = -1
                key = 12
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            slots as Array<String>
        }

        /**
         * Only a one-character chunk gets an extra XOR with 0x6b before decoding; longer chunks
         * pass through unchanged.
         */
        private fun toMaskedChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x6b).toChar()
            }
            return cs
        }

        /**
         * XORs each character with the key combined with a mask that repeats every seven
         * positions, then interns the result. For example, position 8 gives 8 % 7 = 1, so the mask
         * is 90, and with key 12 the character is XORed with 12 xor 90 = 86.
         */
        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 122
                    1 -> 90
                    2 -> 17
                    3 -> 79
                    4 -> 95
                    5 -> 22
                    else -> 107
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }

    /**
     * Returns null when the factory or builder is null, through the safe calls. It also returns
     * null when parsing throws, after logging the file, so callers treat null as an unreadable
     * file.
     */
    private fun parseXml(file: File): Document? {
        Logger.info("${DECODED_STRINGS[50]}$file")
        return try {
            val dbfactory = ProjectSourceStore.newDocumentBuilderFactory()
            val dBuilder = dbfactory?.newDocumentBuilder()
            dBuilder?.parse(file)
        } catch (e: Throwable) {
            Logger.info(e, "${DECODED_STRINGS[0]}$file")
            null
        }
    }

    /**
     * A null or empty location gives "" instead of a path. Otherwise it appends two fixed segments
     * and the config's file name.
     */
    private fun resolveUserPath(config: ScanConfig, userLocationPath: String?): String {
        if (userLocationPath.isNullOrEmpty()) return ""
        return File(userLocationPath).resolve(DECODED_STRINGS[51])
            .resolve(DECODED_STRINGS[33])
            .resolve(config.configFileName())
            .absolutePath
    }

    /**
     * An empty name pattern gives an empty list. On macOS, entries of the updates directory that
     * match the prefix filter become paths, and these are not checked for existence. On other
     * systems, home-directory entries that match the suffix filter get an extra segment, and only
     * paths that exist are kept. When listFiles returns null, nothing is added.
     */
    fun listCandidatePaths(config: ScanConfig): List<String> {
        val ss = config.dirNamePattern()
        val possibleJbToolboxPaths = mutableListOf<String>()
        if (ss.isNotEmpty()) {
            val pf: FileFilter = PrefixFileFilter(ss)
            val sf: FileFilter = SuffixFileFilter(ss)
            if (AppSettings.isMacOs) {
                val ufd: File = AppPaths.instance.getUpdatesDir()
                val ufs = ufd.listFiles(pf)
                possibleJbToolboxPaths.addAll(
                    ufs?.map { cF ->
                        ufd.resolve(cF.name)
                            .resolve(DECODED_STRINGS[33])
                            .resolve(config.configFileName())
                            .absolutePath
                    } ?: emptyList()
                )
            } else {
                possibleJbToolboxPaths.addAll(
                    AppPaths.instance.homeDir.listFiles(sf)
                        ?.map { cF ->
                            AppPaths.instance.homeDir.resolve(cF.name)
                                .resolve(DECODED_STRINGS[51])
                                .resolve(DECODED_STRINGS[33])
                                .resolve(config.configFileName())
                                .absolutePath
                        }
                        ?.filter { File(it).exists() }
                        ?: emptyList()
                )
            }
        }
        return possibleJbToolboxPaths
    }

    /**
     * Encodes the raw bytes and puts a fixed prefix from the table in front. Returns null when the
     * file is missing.
     */
    private fun readBase64File(dotIdea: File, name: String): String? {
        val file = dotIdea.resolve(name)
        return if (file.exists()) {
            val encoded = Base64.getEncoder().encode(file.readBytes())
            "${DECODED_STRINGS[24]}${String(encoded, Charsets.UTF_8)}"
        } else null
    }

    /**
     * Light and dark read different file names. A missing file becomes "" so the item can still be
     * built.
     */
    private fun readThemeFile(dotIdea: File, light: Boolean = true): String {
        return if (light) {
            readBase64File(dotIdea, DECODED_STRINGS[20]) ?: ""
        } else {
            readBase64File(dotIdea, DECODED_STRINGS[44]) ?: ""
        }
    }

    /**
     * Takes the first meta entry whose marker attribute matches and whose value parses as a Long
     * of epoch milliseconds. A value such as "abc" fails toLongOrNull, is logged, and the search
     * goes on. If no entry gives a time, it uses the timestamp file's modification time. If that
     * file is missing, it uses the target's own modification time when the target is a regular
     * file, and otherwise returns null.
     */
    private fun resolveTimestamp(dotIdea: File, metaInfo: NodeList?, file: File): Instant? {
        metaInfo?.let {
            // The range includes index length, where NodeList.item returns null, and the Element
            // check skips that null.
            for (index in 0..metaInfo.length) {
                val node: Node? = metaInfo.item(index)
                if (node is Element) {
                    if (node.getAttribute(DECODED_STRINGS[5]) == DECODED_STRINGS[15]) {
                        val tsString = node.getAttribute(DECODED_STRINGS[9])
                        tsString.toLongOrNull()?.let {
                            return Instant.ofEpochMilli(it)
                        } ?: run {
                            Logger.error(DECODED_STRINGS[23] + node.getAttribute(DECODED_STRINGS[9]))
                        }
                    }
                }
            }
        }
        val tsFile = dotIdea.resolve(DECODED_STRINGS[29])
        if (!tsFile.exists()) {
            return if (file.isFile) {
                Instant.ofEpochMilli(file.lastModified())
            } else {
                null
            }
        } else {
            return Instant.ofEpochMilli(tsFile.lastModified())
        }
    }

    /**
     * Works in two phases: first it collects candidate paths from two kinds of component in the
     * parsed file, then it checks each path on disk and builds an item for it.
     */
    fun scanItems(config: ScanConfig, path: File, baseDir: String = ""): List<ToolItem> {
        val doc = parseXml(path) ?: return listOf()
        // candidate path -> its meta info entries (null when none are known)
        val candidatePaths = mutableMapOf<String, NodeList?>()

        val anyNodes: NodeList = doc.getElementsByTagName(DECODED_STRINGS[22])
        for (index in 0..anyNodes.length) {
            val node: Node? = anyNodes.item(index)
            if (node is Element) {
                val nodeId = node.getAttribute(DECODED_STRINGS[6])
                if (nodeId == DECODED_STRINGS[26]) {
                    val options = node.getElementsByTagName(DECODED_STRINGS[18])
                    options?.let { o ->
                        for (index in 0..o.length) {
                            val option = o.item(index)
                            if (option is Element) {
                                option.getElementsByTagName(DECODED_STRINGS[49])?.let {
                                    for (index in 0..it.length) {
                                        val optionValue = it.item(index)
                                        if (optionValue is Element) {
                                            val elementParentPath =
                                                optionValue.getElementsByTagName(DECODED_STRINGS[28])
                                                    .item(0) as Element
                                            val elementLastOpened =
                                                elementParentPath.getElementsByTagName(DECODED_STRINGS[1])
                                                    .item(0) as Element
                                            val elementActions =
                                                elementLastOpened.getElementsByTagName(DECODED_STRINGS[13])
                                            candidatePaths[optionValue.getAttribute(DECODED_STRINGS[25])] =
                                                elementActions
                                        }
                                    }

                                }
                            }
                        }

                    }

                }
                if (nodeId == DECODED_STRINGS[35]) {
                    // If the expected child element is missing, the cast fails. The error is
                    // logged, and paths gathered up to that point are kept.
                    try {
                        val element = node.getElementsByTagName(DECODED_STRINGS[52])
                            .item(0) as Element
                        val elements = element.childNodes
                        for (itemIndex in 0..elements.length) {
                            val elItem = elements.item(itemIndex)
                            if (elItem is Element) {
                                candidatePaths.putIfAbsent(
                                    elItem.getAttribute(DECODED_STRINGS[9]),
                                    null
                                )
                            }
                        }
                    } catch (e: Throwable) {
                        Logger.info(e)
                    }
                }
            }
        }

        val items = mutableListOf<ToolItem>()
        for ((unixPath, nodeList) in candidatePaths) {
            try {
                // Prefixes baseDir, then replaces one placeholder with the home directory. For
                // example, with a config at /a/b/options/x.xml, the second placeholder becomes
                // /a/b, the config's grandparent.
                var file = "${baseDir}$unixPath".replace(
                    DECODED_STRINGS[10],
                    AppPaths.instance.homeDir.absolutePath
                )
                file = file.replace(
                    DECODED_STRINGS[4],
                    path.parentFile.parentFile.absolutePath
                )
                val iDir = File(file)
                if (iDir.exists()) {
                    // The display path keeps the unsubstituted form, with normalized slashes. The
                    // physical path is canonical, so links are resolved.
                    val displayPath = FileUtils.normalizeSlashes("${baseDir}$unixPath")
                    val physPath = iDir.canonicalPath
                    // the directory itself, or the parent of a file
                    val idea = if (iDir.isDirectory) iDir else iDir.parentFile
                    // resolve storage directory located within that idea dir
                    val dotIdea = idea.resolve(DECODED_STRINGS[36])
                    // Skips a directory that has no storage directory and whose listing is empty
                    // or could not be read.
                    if (!iDir.isFile && !dotIdea.exists() && iDir.list().isNullOrEmpty()) {
                        Logger.info("${unixPath}${DECODED_STRINGS[34]}${physPath} ${dotIdea.absolutePath}")
                        continue
                    }

                    // A path with no time from any source is dropped.
                    val tsInstant = resolveTimestamp(dotIdea, nodeList, iDir)
                    if (tsInstant == null) {
                        Logger.info("${DECODED_STRINGS[3]}${unixPath}")
                        continue
                    }

                    // resolve name
                    val nameFile = dotIdea.resolve(DECODED_STRINGS[30])
                    // Prefers the trimmed name file. Otherwise it uses the directory name, or a
                    // file name without its extension, so "notes.txt" gives "notes".
                    val name = if (nameFile.exists()) {
                        nameFile.readText().trim()
                    } else {
                        if (iDir.isDirectory) iDir.name else iDir.nameWithoutExtension
                    }

                    // base64-encoded light and dark variants
                    val iconLight = readThemeFile(dotIdea)
                    val iconDark = readThemeFile(dotIdea, false)
                    items.add(
                        ToolItem(
                            name,
                            physPath,
                            displayPath,
                            tsInstant,
                            iconLight,
                            iconDark
                        )
                    )
                }
            } catch (ex: Throwable) {
                // A failure on one path is logged, and the loop moves on to the next path.
                Logger.warn(ex, "${DECODED_STRINGS[8]}$baseDir $unixPath")
            }
        }

        // A single item is returned only when keepSingleResult is set. Otherwise it is dropped,
        // and no items give an empty list either way.
        return if (items.size > 1 || config.keepSingleResult()) items else listOf()
    }
}
