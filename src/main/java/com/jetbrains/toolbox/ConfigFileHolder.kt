/*
 * Builds a per-OS base directory from list entries and exposes it through ConfigFileHolder; the
 * private helpers below split a length-prefixed string into parts and XOR each character to
 * recover text.
 */
package com.jetbrains.toolbox

import java.io.File

object ConfigFileHolder {
/**
 * On macOS four entries are nested under the home directory in the order 1, 0, 3, 4; elsewhere
 * only entry 2 is resolved under the cache directory.
 */
val baseDir: File = List(5) { "" }.let { strings ->
    if (AppSettings.isMacOs) FileUtils.resolveFile(
        FileUtils.resolveFile(FileUtils.resolveFile(FileUtils.resolveFile(SystemPaths.homeDir, strings[1]), strings[0]), strings[3]),
        strings[4]
    )
    else FileUtils.resolveFile(SystemPaths.cacheDir, strings[2])
}

/**
 * Renamed for the JVM because the baseDir property already generates a getter called getBaseDir.
 */
@JvmName("baseDirFile") fun getBaseDir() = baseDir
}

private fun decodeStrings(): List<String> {
    val result = ArrayList<String>()
    // each segment is decoded with its own key
    decodeSegment("", 4, 37, result)
    decodeSegment("", 9, 109, result)
    return result
}

// a segment holds length-prefixed parts; the first length is given by the caller
private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
    var partLength = firstLength
    var index = -1
    while (true) {
        index++
        out += unmask(key, toMaskedChars(data.substring(index, index + partLength)))
        index += partLength
        if (index >= data.length) break
        // The char after each part holds the next part's length: with firstLength 4 and ten chars,
        // part one is 0..3, and if char 4 has code 5, part two is 5..9 and index 10 ends the loop.
        partLength = data[index].code
    }
}

private fun toMaskedChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x20).toChar()
    }
    return chars
}

private fun unmask(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 28
            1 -> 72
            2 -> 121
            3 -> 13
            4 -> 81
            5 -> 49
            else -> 32
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
