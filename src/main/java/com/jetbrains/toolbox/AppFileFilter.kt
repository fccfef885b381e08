/*
 * Accepts a file when its name ends with the second entry of a private string table, so a
 * directory listing can be narrowed to the matching entries. A private routine builds such a table
 * by splitting an encoded text into length-prefixed chunks and XOR-unmasking each chunk into an
 * interned string.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

/**
 * File filter that selects the launchable entry of an installation directory by its name.
 * Used when searching for the main binary in an installation directory.
 */
internal object AppFileFilter : FileFilter {
    /** Encoded message table. */
    private val strings: Array<String> = Array(2) { "" }

    /**
     * Matching is a case-sensitive suffix test only, so any file or directory whose name ends with
     * the entry passes.
     */
    override fun accept(file: File): Boolean = file.name.endsWith(strings[1])

    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val values = arrayOfNulls<String>(2)
        var index = 0
        val encoded = ""
        // With the first length at 6, the first chunk covers characters 0 to 5, the length of the
        // next chunk is read at index 6, and that chunk starts at 7.
        var chunkLength = '\u0006'.code
        var offset = -1
        while (true) {
            offset++
            values[index++] = unmaskChars(11, toChars(encoded.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= encoded.length) {
                break
            }
            chunkLength = encoded[offset].code
        }
        return values as Array<String>
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // A single-character chunk gets an extra XOR with 0x67 before the positional unmask.
            chars[0] = (chars[0].code xor 0x67).toChar()
        }
        return chars
    }

    private fun unmaskChars(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val mask = when (position % 7) {
                0 -> 81
                1 -> 87
                2 -> 88
                3 -> 74
                4 -> 36
                5 -> 54
                else -> 103
            }
            // The key is XORed with one of seven masks chosen by position modulo 7, so the mask
            // pattern repeats every seven characters.
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
