/*
 * Walks two fixed directory trees and hands folders whose names end with a fixed suffix to the
 * inherited scanDirectory, when isIgnoredApp accepts them. onScanComplete logs, then scans a fixed
 * absolute folder and a folder resolved under the home directory. scanFolder recurses into
 * non-matching subdirectories. When AppInfo.getProduct() returns null, each level stops after its
 * first child. All names and paths come from the positional table strings.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

internal class MacOsAppScanner(locals: BuildLocator) : AbstractAppScanner(locals) {
    override fun onScanComplete() {
        Logger.info(strings[7])
        // The fixed folder is always scanned before the home-relative one.
        scanFolder(File(strings[1]))
        scanFolder(AppPaths.instance.homeDir.resolveFile(strings[5]))
    }

    private fun scanFolder(dir: File) {
        val currentProduct = AppInfo.getProduct()
        // listFiles returns null for a missing or unreadable folder, so such a folder is skipped
        // without error; only subdirectories are listed.
        dir.listFiles(DirectoryFilter.instance)?.forEach { child ->
            if (!child.name.endsWith(strings[3])) {
                scanFolder(child)
                // With no current product, this return ends the whole scanFolder call after the
                // first child; return@forEach only moves on to the next child.
                if (currentProduct == null) return
                return@forEach
            }

            // A suffix match is scanned only when isIgnoredApp accepts its name, and with no
            // product it is also recursed into.
            if (isIgnoredApp(child.name)) {
                scanDirectory(child.canonicalPath)
                if (currentProduct == null) scanFolder(child)
            }
            if (currentProduct == null) return
        }
    }
}

/**
 * Positional table; every index read in this file must stay below 9.
 */
private val strings: Array<String> = Array(9) { "" }

// Unpacks the string table: the first chunk of each segment has a fixed length,
// every following chunk is preceded by a char holding its length.
private fun decodeStrings(): Array<String> {
    // The first segment returns the next free slot, and the second segment starts writing there,
    // so the two fill consecutive slots.
    val result = arrayOfNulls<String>(9)
    var count = 0
    count = decodeSegment("", '\u0006'.code, 65, result, count)
    decodeSegment("", '%'.code, 123, result, count)
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

/**
 * Returns the index after the last slot written, so segments can be chained.
 */
private fun decodeSegment(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    var count = start
    var chunkLength = firstLength
    var offset = 0
    while (true) {
        target[count++] = decodeString(key, unmask(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        // Stops once the offset reaches the end; otherwise the char at offset gives the next
        // chunk's length and is skipped before the next read.
        if (offset >= data.length) return count
        chunkLength = data[offset].code
        offset++
    }
}

private fun unmask(text: String): CharArray {
    val chars = text.toCharArray()
    // Only a single-char chunk gets an extra xor with 0x31 before the shared decoding.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x31).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mix value cycles with period 7 over positions and is xored with key to form each
        // char's mask; for example, index 8 gives 8 % 7 = 1, so it uses 117 xor key.
        val mix = when (index % 7) {
            0 -> 86
            1 -> 117
            2 -> 55
            3 -> 82
            4 -> 114
            5 -> 103
            else -> 49
        }
        chars[index] = (chars[index].code xor (key xor mix)).toChar()
    }
    // Interned so that equal decoded strings share one instance.
    return String(chars).intern()
}
