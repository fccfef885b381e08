/*
 * Keeps one desktop-entry file per tool item in a directory, which the constructor creates if it
 * is missing. Item add, change and skip events all go through writeDesktopFile. That method gets
 * the entry path from saveToCache, deletes a file in the install directory, writes the icon and
 * hands a key/value map to DesktopEntryWriter. A failure event deletes the entry file found
 * through loadFromCache and refreshes the desktop database, and removal leaves files alone. Keys,
 * values and the display name are read from the file-level strings array.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.kotlin.Logger

// Packed string table: each segment starts with an entry of the given length, every later entry is prefixed by its length
private val strings: Array<String> = Array(28) { "" }

/**
 * Walks each packed segment: the first entry is the next firstLength characters, and each later
 * entry's length is the char code of the single character just before it. Every slice is unmasked
 * with that segment's key. With firstLength 4, characters 0 to 3 form entry one, and if character
 * 4 has code 6, characters 5 to 10 form entry two.
 */
private fun decodeStrings(): Array<String> = run {
    val decoded = ArrayList<String>(28)
    for ((packed, firstLength, key) in listOf(Triple("", 4, 91), Triple("", 8, 124))) {
        var length = firstLength
        var index = 0
        while (true) {
            decoded += unmask(key, packed.substring(index, index + length))
            index += length
            if (index >= packed.length) break
            // The length-prefix character is then skipped by the increment, so it never becomes
            // part of an entry.
            length = packed[index].code
            index++
        }
    }
    decoded.toTypedArray()
}

/**
 * XORs each character with key xor a salt picked by position modulo 7, so the salt cycles every
 * seven characters; a one-character input is first XORed with 0x31. For key 91 at position 0 the
 * salt is 16, so the mask is 91 xor 16 = 75, and position 7 reuses it.
 */
private fun unmask(key: Int, text: String): String {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x31).toChar()
    }
    for (i in chars.indices) {
        val salt = when (i % 7) {
            0 -> 16
            1 -> 18
            2 -> 1
            3 -> 75
            4 -> 31
            5 -> 27
            else -> 49
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}

class DesktopEntryChannel(
    private val directory: String,
    channelSettings: SettingsRepository
) : AbstractImageCache(channelSettings) {

    /**
     * mkdir creates only the last path level; a throwable from it is logged as a warning and
     * construction goes on.
     */
    init {
        val file = File(directory)
        if (!file.exists()) {
            try {
                file.mkdir()
            } catch (e: Throwable) {
                Logger.warn(e)
            }
        }
    }

    companion object {
        /** The desktop-file writer. */
        val writer = DesktopEntryWriter
    }

    override val displayName: String get() = strings[10]

    /**
     * Add, change and skip events all rewrite the entry; the previous context is not consulted on
     * change.
     */
    override suspend fun onItemAdded(item: ToolboxContext) = writeDesktopFile(item)

    override suspend fun onItemChanged(item: ToolboxContext, previous: ToolboxContext) = writeDesktopFile(item)

    override suspend fun onItemRemoved(item: ToolboxContext) {
        // do nothing
    }

    /**
     * Items with an empty launch path never get an entry, so there is nothing to delete. If the
     * file exists but delete returns false, throwWithCause is called with the path. The desktop
     * database is refreshed only after a file was actually deleted.
     */
    override suspend fun onItemFailed(item: ToolboxContext) {
        if (item.item.fileSetting.path.isEmpty()) return
        val desktopFile = loadFromCache(item)
        val f = File(desktopFile)
        if (!f.exists()) return
        val ok = f.delete()
        if (!ok) throwWithCause("${strings[7]}$desktopFile.")
        DesktopEntryWriter.refreshDesktopDatabase()
    }

    override suspend fun onItemSkipped(item: ToolboxContext) = writeDesktopFile(item)

    /**
     * Returns the absolute entry path in directory: desktop name (or baseName when config or
     * desktopName is null), then the channel suffix, then strings[25]. A channel matching the
     * strings[20] prefix loses exactly two characters, for example "xyEAP" becomes "EAP".
     */
    override fun computeContent(item: ToolboxContext, baseName: String): String {
        val channelName = item.channelName
        val channelSuffix = when {
            channelName == strings[2]          -> ""
            channelName.startsWith(strings[20]) -> channelName.drop(2)
            else                               -> channelName
        }
        val desktopName = item.item.config?.desktopName ?: baseName
        val name = "$desktopName$channelSuffix${strings[25]}"
        return File(directory, name).absolutePath
    }

    private fun logStartupWMClass(desktopFilePath: String, startUpWMClass: String) {
        Loggers.desktop.debug { "$desktopFilePath: $startUpWMClass" }
    }

    /**
     * Builds the entry's key/value map, then adds the config extras last, so an extra with a key
     * already in the map replaces that value; extra values are stored via toString.
     */
    private fun writeDesktopFile(item: ToolboxContext) {
        // skip entries without a launch command
        val scriptName = item.item.fileSetting.path
        if (scriptName.isEmpty()) return

        // onItemFailed later looks up the file to delete with loadFromCache.
        val desktopFile = saveToCache(item)
        // remove the stale file from the install directory if it exists
        File(item.installPath, strings[23]).also {
            // The result of delete is ignored, so a leftover file does not stop the write.
            if (it.exists()) it.delete()
        }

        // write the icon into the channel's app directory
        val icon = File(item.channel.file, strings[21]).apply {
            // Bytes are written only when decodeIconIfChanged returns non-null; otherwise any
            // existing icon file stays, and its path is still used in the entry.
            DesktopEntryWriter.decodeIconIfChanged(item.item, this)?.let { iconBytes ->
                writeBytes(iconBytes)
            }
        }
        val scriptLauncher = FileUtils.resolveWithinRoot(File(item.installPath), scriptName)

        // name with version
        val name = readMetadata(item).ifEmpty {
            if (item.channelName == strings[3]) item.item.name
            else "${item.item.name} ${item.item.version}"
        }

        // The same desktop name that computeContent uses for the file name becomes the WM class.
        val startupWMClass = item.item.config?.desktopName ?: strings[15]
        logStartupWMClass(desktopFile, startupWMClass)

        // write the desktop entry
        DesktopEntryWriter.writeDesktopFile(
            desktopFile,
            mutableMapOf(
                strings[27] to name,
                strings[24] to icon.absolutePath,
                strings[11] to startupWMClass,
                strings[8]  to item.item.description,
                strings[13] to "\"${scriptLauncher.absolutePath}${strings[0]}",
                strings[17] to strings[22],
                strings[1]  to strings[4],
                strings[16] to strings[9],
                strings[12] to strings[6]
            ).apply {
                // add the extra entries from the item's config
                item.item.fileSetting.extra?.let { extras -> putAll(extras.asSequence().map { it.key to it.value.toString() }) }
            }
        )
    }
}
