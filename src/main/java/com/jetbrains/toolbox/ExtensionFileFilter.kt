/*
 * Accepts only regular files whose name ends with the first entry of `filterStrings`. That entry
 * comes from a two-entry table built once at object initialization. The table is built by cutting
 * an encoded string into length-prefixed chunks and XOR-decoding each chunk with key 16.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

object ExtensionFileFilter : FileFilter {
    /**
     * Written once in `init` and never changed afterwards; `accept` reads only index 0.
     */
    private val filterStrings: Array<String>

    init {
        val ss = Array(2) { "" }
        var count = 0
        val encoded = ""
        val length = "".length
        var chunkLength = 5
        var offset = -1
        while (true) {
            if (encoded.isEmpty()) break
            offset++
            ss[count++] = decode(16, toChars(encoded.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= length) break
            // The next chunk's length is stored as the code of the character at this offset, and
            // the `offset++` at the loop top steps past it.
            chunkLength = encoded[offset].code
        }
        this.filterStrings = ss
    }

    override fun accept(f: File): Boolean {
        // `isFile` rejects directories and missing paths before the name is checked.
        return f.isFile() && f.getName().endsWith(filterStrings[0])
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // A one-character chunk is XORed with 0x48 before the positional decode.
            chars[0] = (chars[0].code xor 0x48).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 40
                1 -> 40
                2 -> 39
                3 -> 1
                4 -> 59
                5 -> 113
                else -> 72
            }
            // The mask repeats every seven characters; for example, index 9 uses mask 39 (9 % 7 =
            // 2), so with key 16 the character is XORed with 16 xor 39 = 55.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
