/*
 * Keeps Windows shortcuts for installed tools in line with an item cache. Additions, changes and
 * skips re-create the shortcut under a name computed from the tool's metadata, or from its base
 * name and version. Failures delete the shortcut whose name was cached, and removals leave
 * everything alone. computeContent supplies the name kept by the AbstractImageCache helpers, so
 * refreshLinks saves it first and then registers the shortcut. release sweeps the install
 * directory for shortcut files whose targets no longer exist.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Keeps shortcuts of installed tools in sync with their installations.
 */

internal class ShortcutManager(
    private val subDir: String,
    channelSettings: SettingsRepository,
) :
    AbstractImageCache(channelSettings) {

    override val displayName: String get() = strings[16]
    override suspend fun onItemAdded(item: ToolInstallation) = refreshLinks(item)

    override suspend fun onItemChanged(item: ToolInstallation, previous: ToolInstallation) =
        refreshLinks(item)

    override suspend fun onItemRemoved(item: ToolInstallation) {
        // shortcuts are left untouched when an item is removed
    }

    override suspend fun onItemFailed(item: ToolInstallation) {
        // Tools without a file path never get a shortcut from refreshLinks, so there is nothing to
        // delete.
        if (item.item.fileSetting.path.isEmpty())
            return
        removeLink(item, loadFromCache(item))
    }

    override suspend fun onItemSkipped(item: ToolInstallation) {
        val savedLinkName = loadFromCache(item)
        // A computed name that no longer matches the cached one means the old shortcut is stale,
        // so it is deleted before a new one is made.
        if (computeContent(item, getBaseName(item)) != savedLinkName) {
            removeLink(item, savedLinkName)
        }
        refreshLinks(item)
    }

    override fun computeContent(item: ToolInstallation, baseName: String): String {

        // Sanitized metadata wins when it is non-empty. Otherwise the name is the base name plus
        // the version, unless the channel name equals strings[10]. With subDir "Apps", base name
        // "Tool" and version "2.1", the result is Apps\Tool 2.1.
        val metadata = FileUtils.sanitizeName(readMetadata(item))
        val linkName = when {
            metadata.isEmpty() -> buildString {
                append("$baseName")
                val product = item.item
                if (item.channelName != strings[10])
                    append(" ${product.version}")
            }

            else -> metadata
        }
        if (subDir.isEmpty()) return linkName

        return "$subDir\\$linkName"

    }

    private fun registerLink(item: ToolInstallation, linkName: String) {
        // Only Windows gets shortcuts; elsewhere this returns before any lookup.
        if (!AppSettings.isWindows())
            return
        val executablePath = ItemPathResolver.resolveItemPath(item)
        val metadata = readMetadata(item)

        if (executablePath != null) {
            // The suffix is appended once, so a name that already ends with it is kept as is.
            val actualLinkName = if (linkName.endsWith(strings[7])) linkName else "$linkName${strings[7]}"
            PathRegistry.createShortcut(
                actualLinkName,
                metadata.ifEmpty() { item.item.name },
                executablePath
            )
        }
    }

    private fun removeLink(item: ToolInstallation, linkName: String) {
        val actualLinkName = if (linkName.endsWith(strings[1])) linkName else "$linkName${strings[7]}"
        PathRegistry.deleteShortcut(actualLinkName)
    }

    private fun refreshLinks(item: ToolInstallation) {
        val currentProduct = AppInfo.getProduct()
        if (item.item.fileSetting.path.isEmpty())
            return
        // The name is stored before the shortcut is made, so a later failure or skip can find it
        // with loadFromCache.
        val savedLinkName = saveToCache(item)

        registerLink(item, savedLinkName)

        val commandLine = item.channel.file
        Logger.debug("${strings[8]}$commandLine")
        // Existing shortcut files in these two folders whose target contains the channel file's
        // canonical path are registered again under their own absolute path.
        val shortcutsLocation = listOf(
            AppPaths.instance.downloadsDir,
            AppPaths.instance.backupDir.resolveFile(strings[3])
        )

        shortcutsLocation.forEach { location ->
            if (location.exists()) {
                location.listFiles(FileExtensionFilter)?.forEach { shortcutFile ->
                    PathRegistry.readShortcut(shortcutFile)?.let { shortcutInfo ->
                        if (shortcutInfo.target.contains(commandLine.canonicalPath)) {
                            Logger.debug("${strings[9]}${shortcutFile.absolutePath}")
                            registerLink(item, shortcutFile.absolutePath)
                        }
                    }
                    if (currentProduct == null) return
                }
            }
            if (currentProduct == null) return
        }
    }


    override fun release() {
        val currentProduct = AppInfo.getProduct()
        val skipList: File = if (subDir.isNotEmpty()) {
            AppPaths.instance.installDir.resolveFile(subDir)
        } else {
            AppPaths.instance.installDir
        }
        Logger.info("${strings[13]}$skipList")
        // Files that readShortcut can't parse are left in place; only shortcuts pointing at a
        // missing target are deleted.
        skipList.listFiles()?.forEach {
            val shortcutInfo = PathRegistry.readShortcut(it)
            if (shortcutInfo != null) {
                if (!File(shortcutInfo.target).exists()) {
                    Logger.debug("${strings[15]}$it")
                    it.delete()
                }
            }
            if (currentProduct == null) return
        }
    }
}

private val strings: Array<String> = Array(17) { "" }

// Unpacks the string table: the first chunk of each segment has a fixed length,
// every following chunk is preceded by a char holding its length.
private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(17)
    var count = 0
    count = decodeSegment("", '\u0018'.code, 40, result, count)
    decodeSegment("", '\u001b'.code, 34, result, count)
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

/**
 * Returns the next free table index, so the second segment continues after the entries of the
 * first.
 */
private fun decodeSegment(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    var count = start
    var chunkLength = firstLength
    var offset = 0
    while (true) {
        target[count++] = decodeString(key, unmask(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= data.length) return count
        // Each chunk after the first is preceded by a character whose code gives its length, and
        // offset++ steps over it.
        chunkLength = data[offset].code
        offset++
    }
}

private fun unmask(text: String): CharArray {
    val chars = text.toCharArray()
    // One-character chunks get an extra xor with 0x31.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x31).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mix = when (index % 7) {
            0 -> 83
            1 -> 45
            2 -> 27
            3 -> 47
            4 -> 97
            5 -> 96
            else -> 49
        }
        chars[index] = (chars[index].code xor (key xor mix)).toChar()
    }
    return String(chars).intern()
}
