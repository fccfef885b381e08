/*
 * Linux scanner for installed applications. After a scan it walks the folders that
 * findDesktopEntries collects and scans each one that lacks a marker file named in the string
 * table. Its texts come from a file-level string table; decodeStrings is the unpacker for that
 * table's packed form.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

internal class LinuxAppScanner(locals: BuildLocator) : AbstractAppScanner(locals) {
    override fun onScanComplete() {
        val currentProduct = AppInfo.getProduct()
        Logger.debug(strings[3])
        val currentProductName = currentProduct
        // return inside this inline forEach leaves onScanComplete itself, so with no current
        // product only the first folder is considered.
        findDesktopEntries().forEach { folder ->
            if (!File(folder).resolveFile(strings[4]).exists()) {
                scanDirectory(folder)
            }
            if (currentProductName == null) return
        }
    }

    /**
     * With no locations given, which is how onScanComplete calls it, the scan gets an empty
     * location list.
     */
    fun findDesktopEntries(desktopEntriesLocations: List<File> = emptyList()): Set<String> {
        Logger.debug("${strings[1]}$desktopEntriesLocations")
        val result: MutableSet<String> = mutableSetOf()
        // HostCollector adds the found folders to result, and the set drops duplicates.
        forEachFileEntry(desktopEntriesLocations, HostCollector(result))
        return result
    }
}

/**
 * The text table indexed by the scanner's log and file-name lookups.
 */
private val strings: Array<String> = Array(5) { "" }

// Unpacks the string table: the first chunk of each segment has a fixed length,
// every following chunk is preceded by a char holding its length.
private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(5)
    var count = 0
    // Two segments fill the same five-slot array; the count returned by the first is where the
    // second starts.
    count = decodeSegment("", '\u0017'.code, 59, result, count)
    decodeSegment("", '%'.code, 85, result, count)
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

/**
 * Reads data as consecutive chunks. The first chunk has length firstLength, and each later one is
 * preceded by a char holding its length. Every chunk is decoded with key into the next slot, and
 * the next free slot is returned.
 */
private fun decodeSegment(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    var count = start
    var chunkLength = firstLength
    var offset = 0
    while (true) {
        target[count++] = decodeString(key, unmask(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        // The segment ends when the offset reaches the end of the data.
        if (offset >= data.length) return count
        chunkLength = data[offset].code
        offset++
    }
}

private fun unmask(text: String): CharArray {
    val chars = text.toCharArray()
    // Only a one-char chunk gets this extra xor; longer chunks pass through unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4d).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // Each char is xored with key xor one of seven fixed values picked by index mod 7, so
        // index 7 reuses the value for index 0.
        val mix = when (index % 7) {
            0 -> 42
            1 -> 13
            2 -> 96
            3 -> 105
            4 -> 98
            5 -> 31
            else -> 77
        }
        chars[index] = (chars[index].code xor (key xor mix)).toChar()
    }
    // The result is interned.
    return String(chars).intern()
}
