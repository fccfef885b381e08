/*
 * Loads a VersionHistory from a file under a fixed base directory and ignores the File argument
 * given to apply. The file name is read from the first slot of a companion string table. The
 * private helpers rebuild such a table by splitting an encoded string into chunks, where each
 * chunk's length is stored in the character after the previous chunk, and then XOR-decoding each
 * chunk's characters.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class FileLocatorFunction(private val baseDir: File) : Function<File, VersionHistory> {
    public override fun apply(t: File): VersionHistory {
        return VersionHistory.load(
            File(
                baseDir,
                messages[0],
            ),
        )
    }

    private companion object {
        // Each encoded chunk is followed by the length of the next one.
        private val messages: Array<String> = Array(2) { "" }

        private fun decodeStrings(): Array<String> = run {
            val buffer = Array(2) { "" }
            var index = 0
            val part = ""
            val limit = part.length
            var keyIndex = 13
            // i starts at -1 so the first increment reads from index 0. After a chunk, i points at
            // the character that holds the next length, and the loop ends once i reaches the
            // string's length.
            var i = -1
            while (true) {
                val key = 50
                i += 1
                val chunk = part.substring(i, i + keyIndex)
                buffer[index] = xorDecode(key, toXorChars(chunk))
                index += 1
                i += keyIndex
                if (i >= limit) break
                keyIndex = part[i].code
            }

            buffer
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character chunk gets an extra XOR with a fixed value before the general pass
            // in xorDecode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6e).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                // Each character is XORed with key XOR a mask chosen by its position modulo 7, so
                // positions 0 and 7 use the same mask.
                val mask = when (j % 7) {
                    0 -> 118
                    1 -> 91
                    2 -> 114
                    3 -> 14
                    4 -> 22
                    5 -> 37
                    else -> 110
                }
                chars[j] = (chars[j].code xor (key xor mask)).toChar()
            }
            // Interning returns the pooled canonical instance, so equal decoded strings share one
            // object.
            return String(chars).intern()
        }
    }
}
