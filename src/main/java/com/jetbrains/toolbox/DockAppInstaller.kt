/*
 * Builds a per-installation macOS application bundle in a cache directory and links it to the dock
 * when a tool is added, changed or skipped. The companion holds a string table and a run-length
 * block decoder with a positional XOR mask, plus one shared permission helper. installItemFiles
 * runs a fixed sequence: check platform and archive kind, locate the single matching app
 * directory, copy the bundle templates into a temp bundle with external processes, copy the icon,
 * write the manifest, run a generator process on the cached file, then update the dock entry. The
 * cached file's path comes from computeContent applied to getBaseName.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.model.ArchiveKind
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Inherits cache bookkeeping (saveToCache, loadFromCache, readMetadata) from AbstractImageCache
 * and fills in the install hooks and the naming rules.
 */
class DockAppInstaller(
    private val cacheDir: File,
    channelSettings: SettingsRepository,
    private val settingsStore: SettingsStore,
) : AbstractImageCache(channelSettings) {

    companion object {
        /**
         * Lookup table used throughout the class for log text, paths, process arguments and
         * suffixes; its size matches the 59 slots decodeStrings fills.
         */
        private val strings: Array<String> = Array(59) { "" }

        /**
         * One helper shared by every instance; its makeExecutable result is a Boolean that some
         * callers check.
         */
        private val fileHelper: ExecutablePermissionSetter = ExecutablePermissionSetter()

        // Two encoded blocks, each a run of entries prefixed by their length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(59)
            var index = 0
            // Each triple is (encoded block, length of the block's first entry, XOR key); both
            // blocks write into the same result array, so entries are numbered in order across the
            // two blocks.
            for ((data, firstLength, key) in listOf(Triple("", '\'', 65), Triple("", '\b', 15))) {
                var length = firstLength.code
                var pos = -1
                while (true) {
                    // After the first entry, a one-char length prefix sits before each entry. For
                    // example, a first length of 3 and data "abcXde" where X has code 2: entry one
                    // is substring(0,3), pos becomes 3, the next length is 2, pos moves to 4 for
                    // "de", and pos 6 ends the block.
                    pos++
                    result[index++] = decode(key, unmaskShort(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) {
                        break
                    }
                    length = data[pos].code
                }
            }
            // The cast relies on the blocks together yielding exactly 59 entries; more would
            // overflow the array index and fewer would leave nulls.
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmaskShort(value: String): CharArray {
            val chars = value.toCharArray()
            // Only one-char entries get this extra XOR with 0x1a; a zero-length entry would fail
            // on chars[0].
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7 over character positions, so positions 1 and 8
                // share mask 73; with key 65 the effective XOR there is 65 xor 73 = 8.
                val mask = when (i % 7) {
                    0 -> 28
                    1 -> 73
                    2 -> 114
                    3 -> 51
                    4 -> 76
                    5 -> 90
                    else -> 26
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // XOR is its own inverse, so running decode twice with the same key restores the
            // input; interning shares equal results.
            return String(chars).intern()
        }
    }

    init {
        Logger.debug(strings[35] + cacheDir)
        // Any failure while listing or changing permissions is only logged, so construction still
        // succeeds; listFiles returns null for a missing or unreadable directory, which becomes an
        // empty array.
        try {
            (cacheDir.listFiles(EntryPrefixFilter) ?: emptyArray())
                .asSequence()
                .filter { it.isFile() }
                .forEach { fileHelper.makeExecutable(it) }
        }
        catch (t: Throwable) {
            Logger.warn(t)
        }
    }

    override val displayName: String
        get() = strings[55]

    override suspend fun onItemAdded(item: ToolInstallation) {
        installItemFiles(item, settingsStore.getSettings().notifications.restartDockWhenUpdated)
    }

    override suspend fun onItemChanged(
        item: ToolInstallation,
        previous: ToolInstallation,
    ) {
        installItemFiles(item, settingsStore.getSettings().notifications.restartDockWhenUpdated)
    }

    override suspend fun onItemRemoved(item: ToolInstallation) {
    }

    /**
     * A failed item goes through removeExisting, which raises a failure if the cached file exists
     * but makeExecutable returns false.
     */
    override suspend fun onItemFailed(item: ToolInstallation) {
        removeExisting(item)
    }

    /**
     * Compares the cached path with the path the current naming rules would produce; a mismatch or
     * a missing cached file triggers a full reinstall.
     */
    override suspend fun onItemSkipped(item: ToolInstallation) {
        val current = loadFromCache(item)
        val expected = computeContent(item, getBaseName(item))
        if (current != expected) {
            Logger.info(strings[39] + current + strings[24] + expected)
            fileHelper.makeExecutable(File(current))
        }
        if (!File(current).exists() || current != expected) {
            installItemFiles(item, settingsStore.getSettings().notifications.restartDockWhenUpdated)
        }
    }

    /**
     * Sanitized metadata name wins; otherwise the bare display name for one specific channel, else
     * display name plus version, e.g. "Foo" and "1.2" give "Foo 1.2".
     */
    override fun getBaseName(item: ToolInstallation): String {
        val displayName = FileCopier.sanitizeName(readMetadata(item))
        val path = item.item.displayName
        return when {
            displayName.isNotEmpty() -> {
                displayName
            }
            item.channelName == strings[43] -> path
            else -> {
                path + ' ' + item.item.version
            }
        }
    }

    override fun computeContent(
        item: ToolInstallation,
        baseName: String,
    ): String {
        // The cached file sits directly in cacheDir, named by the base name plus a fixed suffix.
        val file = FileCopier.resolveFile(cacheDir, baseName + strings[9])
        return file.absolutePath
    }

    private fun installItemFiles(
        item: ToolInstallation,
        restartDock: Boolean,
    ) {
        // This token matters only for the icon step: when it is non-null, a missing source icon
        // skips the copy.
        val previousAppsDir = SessionInfo.getRestartToken()
        // Non-macOS hosts and archive kinds other than Dmg or Zip are only logged and get no
        // bundle.
        if (!PlatformInfo.isMacOs()) {
            Logger.debug(strings[22])
        }
        else if (
            item.item.fileSetting.archiveKind !== ArchiveKind.Dmg &&
            item.item.fileSetting.archiveKind !== ArchiveKind.Zip
        ) {
            Logger.debug(strings[25])
        }
        else {
            val path = item.installPath
            val dirs =
                File(path).listFiles(DirectoryPrefixFilter) ?: emptyArray()
            // Anything other than exactly one matching directory under the install path goes to
            // Failures.throwWithCause before dirs[0] is read.
            if (dirs.size != 1) {
                Logger.debug(
                    strings[36] +
                        dirs.joinToString(strings[46]) +
                        strings[11] +
                        path,
                )
                Failures.throwWithCause(strings[10] + path)
            }
            val appSource = dirs[0]
            if (
                !cacheDir.exists() &&
                !cacheDir.mkdirs()
            ) {
                Failures.throwWithCause(strings[0] + cacheDir)
            }
            val currentFile = saveToCache(item)
            Logger.debug(strings[27] + appSource)
            Logger.debug(strings[12] + currentFile)
            // The bundle is assembled in a fresh temp directory and is only turned into the cached
            // file by the generator process further down.
            val tempDir = kotlin.io.path.createTempDirectory().toFile()
            val appDir = FileCopier.resolveFile(File(tempDir.path), strings[29])
            val displayName = FileCopier.sanitizeName(readMetadata(item))
            val bundleName =
                displayName.ifEmpty { item.item.name }
            val sourceParent = ToolboxPaths.parentDir
            val bundleTemplates =
                FileCopier.resolveFile(
                    FileCopier.resolveFile(
                        sourceParent,
                        strings[57],
                    ),
                    strings[54],
                )
            if (!bundleTemplates.isDirectory()) {
                Failures.throwWithCause(strings[20] + bundleTemplates.absolutePath)
            }
            val rsyncFailure = strings[21] + bundleName + strings[1]
            try {
                ProcessHelper.runWithTimeout(
                    File(strings[34]),
                    listOf(
                        strings[32],
                        bundleTemplates.absolutePath,
                        appDir.absolutePath,
                    ),
                )
            }
            catch (t: Throwable) {
                Failures.throwWithCause(rsyncFailure + strings[30] + t.message, t)
            }
            // Unlike the template copy before it and the generator after it, this process call has
            // no catch, so its exceptions propagate to the caller.
            ProcessHelper.runWithTimeout(
                File(strings[28]),
                listOf(strings[50], appDir.toString() + strings[51]),
            )
            FileCopier.resolveFile(appDir, strings[18]).mkdirs()
            val bundleManifest = XmlParserFactory.instance
            val applicationPaths = bundleManifest.resolveAppPaths(appSource)
            val iconDest =
                FileCopier.resolveFile(appDir, strings[58])
            if (iconDest.exists()) {
                iconDest.delete()
            }
            val originalIcon = File(applicationPaths.second)
            run {
                // A failed copy is only logged, so the bundle is still produced without its icon.
                if (!originalIcon.isFile()) {
                    Logger.error(strings[56] + applicationPaths.second)
                    if (previousAppsDir != null) return@run
                }
                try {
                    originalIcon.copyTo(iconDest, overwrite = true)
                }
                catch (t: Throwable) {
                    Logger.error(strings[7] + applicationPaths.second + strings[49] + iconDest)
                }
            }
            // Characters matching the pattern are stripped from the item name before the fixed
            // prefix is added.
            val baseName =
                strings[42] +
                    item.item.name.replace(Regex(strings[33]), "")
            // The fourth field is the canonical form of the application path from resolveAppPaths;
            // the second path of that pair was used as the icon source above.
            val bundleMetadata =
                StringQuintuple(
                    bundleName,
                    baseName,
                    item.item.id,
                    File(applicationPaths.first).canonicalPath,
                    strings[15],
                )
            Logger.info(strings[5] + bundleMetadata.fourth + strings[8] + bundleMetadata.fifth)
            bundleManifest.writeManifest(appDir, bundleMetadata)
            if (
                File(currentFile).exists() &&
                !fileHelper.makeExecutable(File(currentFile))
            ) {
                Logger.error(strings[45] + currentFile)
            }
            val generationFailure =
                strings[19] + currentFile + strings[53] + appSource
            // Receives the assembled bundle and the cached file path; failure is re-raised with
            // the process message appended.
            try {
                ProcessHelper.runWithTimeout(
                    File(strings[16]),
                    listOf(appDir.canonicalPath, currentFile),
                )
            }
            catch (t: Throwable) {
                Failures.throwWithCause(
                    generationFailure + strings[30] + t.message,
                    t,
                )
            }
            // The dock is restarted only when the native call reports a change and the user
            // setting allows it; restart errors are logged, not thrown.
            if (
                NativeInteropMacOs.updateDockedAppPathMac(
                    File(item.channel.location).absolutePath,
                    item.appDir.absolutePath,
                ) &&
                restartDock
            ) {
                Logger.info(strings[4] + item.channel.location)
                // Falls back to a fixed path when the executable cannot be found.
                val dockFile =
                    ToolboxPaths.findExecutable(strings[52])
                        ?: File(strings[2])
                try {
                    ProcessHelper.runWithTimeout(dockFile, listOf(strings[13]))
                }
                catch (t: Throwable) {
                    Logger.error(strings[6] + t.message)
                }
            }
        }
    }

    private fun removeExisting(item: ToolInstallation) {
        val current = loadFromCache(item)
        val existing = File(current)
        Logger.debug(strings[48] + existing)
        if (
            existing.exists() &&
            !fileHelper.makeExecutable(existing)
        ) {
            Failures.throwWithCause(strings[40] + existing + strings[31])
        }
    }
}
