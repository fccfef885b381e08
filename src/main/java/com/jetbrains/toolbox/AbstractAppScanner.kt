/*
 * Builds a list of installed tools by matching local directories against a remote build feed.
 * collectItems first indexes each feed build's JSON manifest under a key read from that manifest,
 * gathers lowercased words from build names and descriptions, and then calls the subclass hook
 * onScanComplete. Subclasses call scanDirectory and addItem to fill the shared items list.
 * scanDirectory reads a small marker file, finds the matching manifest, patches a copy with local
 * details and turns it into a ToolInstallation. Manifests must be indexed by collectItems before
 * any directory can match, and the gathered keywords drive isIgnoredApp.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.model.InstalledAppInfo
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.io.IOException
import java.util.Base64
import org.tinylog.kotlin.Logger

/**
 * pathResolver is used only when a directory is registered, to locate the installation's path.
 */
abstract class AbstractAppScanner(private val pathResolver: BuildLocator) {

    companion object {
        /**
         * Every log message, file name and JSON key below is read from this table by index.
         */
        private val strings = Array(61) { "" }

        /**
         * A char is changed only when the string has exactly one char, by XORing it with a fixed
         * value; longer strings come back as their plain char array.
         */
        private fun xorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 44).toChar()
            }
            return cs
        }

        /**
         * XORs each char in place with the key i combined with one of seven per-position values
         * that repeat every seven chars, then interns the result so equal strings share one
         * instance.
         */
        private fun decodeString(i: Int, cs: CharArray): String {
            var i2 = 0
            while (i2 < cs.size) {
                val i3 = cs[i2].code
                val i4 = i2 % 7
                val i5 = when (i4) {
                    0 -> 96
                    1 -> 78
                    2 -> 97
                    3 -> 101
                    4 -> 91
                    5 -> 99
                    else -> 44
                }
                cs[i2] = (i3 xor (i xor i5)).toChar()
                i2++
            }
            return String(cs).intern()
        }

        // Builds the string table from two length-prefixed encoded blocks, each with its own key.
        private fun decodeStrings(): Array<String> {
            val ss = Array(61) { "" }
            var i = 0
            var s = ""
            var length = s.length
            var c1 = 11
            var i1 = -1
            while (true) {
                var i2 = 13
                i1++
                var s1 = s.substring(i1, i1 + c1)
                var i3 = -1
                while (true) {
                    val r = decodeString(i2, xorChars(s1))
                    when (i3) {
                        0 -> {
                            ss[i++] = r
                            i1 += c1
                            if (i1 < length) {
                                c1 = s[i1].code
                            } else {
                                return ss
                            }
                        }

                        else -> {
                            ss[i++] = r
                            i1 += c1
                            if (i1 < length) {
                                c1 = s[i1].code
                                break
                            }
                            s = ""
                            length = s.length
                            c1 = 27
                            i1 = -1
                        }

                    }
                    i2 = 85
                    i1++
                    s1 = s.substring(i1, i1 + c1)
                    i3 = 0
                }
            }
        }
    }

    /**
     * Holds feed manifests keyed by the key read from each manifest; filled only in collectItems
     * and read in registerFromFile.
     */
    private val manifests = mutableMapOf<String, JsonObject>()
    /**
     * Holds lowercased words longer than three chars taken from feed build names and descriptions;
     * read by isIgnoredApp.
     */
    private val keywords = mutableListOf<String>()
    /**
     * Installations found so far; collectItems returns this same list object, so later addItem or
     * registerFromFile calls change what the caller holds.
     */
    private val items = mutableListOf<ToolInstallation>()

    fun collectItems(remoteFeed: List<Build>): List<ToolInstallation> {
        // Only items is reset here; manifests and keywords keep entries from earlier calls.
        items.clear()
        for (build in remoteFeed) {
            try {
                val manifest = build.toJson()
                // The key sits inside a nested object; builds where it is absent or empty are
                // skipped.
                val manifestKey = manifest[strings[3]]?.let { JsonUtils.asJsonObject(it) }?.let { j ->
                    j[strings[15]]?.let { JsonUtils.contentOrDefault(it, "") }
                }
                if (manifestKey.isNullOrEmpty()) continue
                val existing = manifests[manifestKey]
                if (existing != null) {
                    // For example, with build 5 stored, a build numbered 3 replaces it while 5 or
                    // 7 is skipped; a missing stored number reads as 0, so no non-negative number
                    // replaces it.
                    val existingBuild = JsonUtils.asJsonObject(existing[strings[36]])[strings[0]]
                    // An already registered manifest is only replaced by a build with a lower number.
                    if (build.buildInfo.number >= JsonUtils.intValue(existingBuild, 0)) continue
                }
                manifests[manifestKey] = manifest
                val tagText = build.description
                val words = tagText.split(" ")
                    .filter { it.isNotBlank() }
                // Example: the description "Fast IDE for code" adds "fast" and "code", while "ide"
                // and "for" have only three chars and are dropped.
                for (word in words) {
                    val lowerCase = word.trim().lowercase()
                    if (lowerCase.length > 3) {
                        keywords.add(lowerCase)
                    }
                }
                // The name is added whole, not split into words.
                val lowerName = build.name.lowercase()
                if (lowerName.length > 3) {
                    keywords.add(lowerName)
                }
            } catch (e: Throwable) {
                Logger.error(e, "${strings[54]}${build.id()} ${build.name}${strings[13]}${e.message}")
            }
        }
        Logger.info(strings[39] + manifests.keys.joinToString(strings[38]))
        Logger.info(strings[16] + keywords.joinToString(strings[57]))
        // The hook runs after indexing, so manifests and keywords are ready for any scanning it
        // starts.
        onScanComplete()
        return items
    }

    abstract fun onScanComplete()

    /**
     * Returns true when the name contains one of three fixed markers, ignoring case, or any
     * gathered keyword. Example: the keyword "code" makes "VSCode Insiders" ignored, because its
     * lowercased form contains "code".
     */
    protected fun isIgnoredApp(appName: String): Boolean {
        if (appName.contains(strings[42], ignoreCase = true)) return true
        if (appName.contains(strings[45], ignoreCase = true)) return true
        if (appName.contains(strings[35], ignoreCase = true)) return true
        val lowerCase = appName.lowercase()
        for (keyword in keywords) {
            if (keyword.length > 3 && lowerCase.contains(keyword)) return true
        }
        return false
    }

    /**
     * Empty or missing paths are ignored. On macOS the path must start with a fixed prefix and a
     * different marker file name is used, and windowsUninstall is passed on only on other
     * platforms.
     */
    protected fun scanDirectory(dirPath: String, windowsUninstall: String? = null) {
        if (dirPath.isEmpty()) return
        val file = File(dirPath)
        if (!file.exists()) return
        val isMac = Platform.current.isMac()
        val absolutePath: String
        if (isMac) {
            if (!dirPath.startsWith(strings[6])) return
            val canonicalDir = file.canonicalPath
            absolutePath = File(file, strings[51]).absolutePath
            registerFromFile(canonicalDir, absolutePath)
            return
        }
        val canonicalDir = file.canonicalPath
        absolutePath = File(file, strings[48]).absolutePath
        registerFromFile(canonicalDir, absolutePath, windowsUninstall)
    }

    /**
     * Registers one installation from a marker file. The file's content names the app, an optional
     * info file beside it takes precedence, and the matching manifest from collectItems is copied
     * and patched.
     */
    private fun registerFromFile(dirPath: String, filePath: String, windowsUninstall: String? = null) {
        val file = File(filePath)
        val exists = file.exists()
        Logger.info(strings[28] + filePath + strings[25] + exists)
        if (!exists) return
        // Files over 1024 bytes are refused before they are read.
        if (file.length() > 1024) {
            Logger.warn("${filePath}${strings[20]}")
            return
        }
        val fileContent = try {
            file.readText()
        } catch (e: IOException) {
            Logger.warn(e)
            return
        }
        Logger.info("${strings[14]}$dirPath${strings[58]}$fileContent")
        val parentFile = file.parentFile
        val infoFile = parentFile.resolveFile(strings[24])
        val parts = fileContent.split("")
        // Content that does not split into exactly two parts is not registered.
        if (parts.size != 2) return
        val localApp = if (infoFile.exists()) {
            try {
                JsonUtils.json().decodeFromString<InstalledAppInfo>(
                    InstalledAppInfo.serializer(),
                    infoFile.readText()
                )
            } catch (e: Throwable) {
                Logger.warn(e, strings[9])
                null
            }
        } else null
        // Without a readable info file, parts[1] fills the first two constructor fields and
        // parts[0] the third.
        val appInfo = localApp ?: InstalledAppInfo(parts[1], parts[1], parts[0])
        val manifest = manifests[appInfo.manifestKey]
        // A key with no indexed manifest stops registration, so scanning before collectItems finds
        // nothing.
        if (manifest == null) {
            Logger.warn(strings[7] + appInfo.manifestKey)
            return
        }
        // Edits go to a copy, which leaves the stored manifest unchanged for other directories
        // that share the same key.
        val map = manifest.toMutableMap()
        val nestedMap = JsonUtils.asJsonObject(map[strings[12]]).toMutableMap()
        if (Platform.current.isMac()) JsonUtils.putBoolean(nestedMap, strings[8], false)
        JsonUtils.putString(map, strings[40], appInfo.name)
        JsonUtils.putString(map, strings[34], appInfo.label)
        JsonUtils.putObject(map, strings[47], nestedMap)
        // The embedded file is optional. Its bytes are stored Base64-encoded after a fixed prefix,
        // and any failure is only logged, leaving the field out.
        try {
            val embeddedName = appInfo.embeddedFileName
            if (!embeddedName.isNullOrEmpty()) {
                val parentFile = file.parentFile
                val embedded = parentFile.resolveFile(embeddedName)
                if (embedded.exists()) {
                    JsonUtils.putString(
                        map,
                        strings[55],
                        "${strings[56]}${Base64.getEncoder().encodeToString(embedded.readBytes())}"
                    )
                }
            }
        } catch (e: Throwable) {
            Logger.info(e, strings[59])
        }
        val relativePath = JsonUtils.stringValue(JsonUtils.asJsonObject(map[strings[47]])[strings[26]], "")
        // If the manifest declares a relative path that is not a regular file under dirPath, the
        // directory is skipped.
        if (relativePath.isNotEmpty() && !File(dirPath, relativePath).isFile) {
            Logger.info("${strings[41]}$fileContent${strings[43]}$relativePath")
            return
        }
        val uninstallFile = if (windowsUninstall != null) File(windowsUninstall) else null
        // An existing uninstaller given by the caller is used first; otherwise a fixed path two
        // levels under dirPath is tried.
        val exeFile = if (uninstallFile != null && uninstallFile.exists()) {
            uninstallFile
        } else {
            val appDir = File(dirPath)
            val exeDir = appDir.resolveFile(strings[10])
            exeDir.resolveFile(strings[53])
        }
        // On Windows a missing executable only produces a warning; the installation is still
        // added, with a null executable path.
        if (Platform.current.isWindows() && !exeFile.exists()) {
            Logger.warn(strings[32] + dirPath)
        }
        val manifestJson = JsonUtils.toJsonObject(map)
        val installation =
            ToolInstallation.factory.create(manifestJson, dirPath, pathResolver.locate(File(dirPath), JsonUtils.stringValue(manifest[strings[49]], ""), "${strings[29]}${appInfo.label}", true), if (exeFile.exists()) exeFile.canonicalPath else null)
        Logger.info("${strings[27]}$installation${strings[60]}$dirPath")
        items.add(installation)
    }

    /** Hands each entry of the given [locations] to [action]. */
    protected fun forEachFileEntry(locations: List<File>, action: (File) -> Unit) {
        // listFiles returns null for a non-directory or a read failure, and such locations are
        // skipped.
        for (location in locations) location.listFiles()?.forEach(action)
    }

    protected fun addItem(item: ToolInstallation) {
        // Incomplete items are logged and dropped instead of being added.
        if (!item.isComplete) {
            Logger.error("${strings[23]}${item.describe()}")
            return
        }
        items.add(item)
    }

}
