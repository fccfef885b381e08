/*
 * Holds a key/value pair of strings and offers EMPTY, whose key is the first slot of a five-entry
 * companion string table and whose value is empty. The decoder fills that table in two passes over
 * separate encoded strings. Each pass has its own starting chunk length and XOR key. The second
 * pass keeps writing from where the first stopped, so its entries follow the first's in the
 * buffer.
 */
package com.jetbrains.toolbox

public data class NamedValue(public val key: String, public val value: String) {
    public companion object {
        // Each encoded chunk is followed by the length of the next one.
        private val strings: Array<String> = Array(5) { "" }

        private fun decodeStrings(): Array<String> = run {
            val buffer = Array(5) { "" }
            var index = 0
            var part = ""
            var limit = part.length
            var keyIndex = 7
            var i = -1
            while (true) {
                val key = 35
                i += 1
                val chunk = part.substring(i, i + keyIndex)
                buffer[index] = xorDecode(key, toXorChars(chunk))
                index += 1
                i += keyIndex
                if (i >= limit) break
                keyIndex = part[i].code
            }

            // Resetting part, limit, keyIndex and i restarts the chunk walk on a new source. The
            // index is left as it is so the buffer keeps filling in order.
            part = ""
            limit = part.length
            keyIndex = 17
            i = -1
            while (true) {
                val key = 46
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

        /**
         * strings is declared before EMPTY and so is initialized first; strings[0] is therefore
         * read from an array that already exists.
         */
        public val EMPTY: NamedValue = NamedValue(strings[0], "")

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character chunk gets an extra XOR with this class's own fixed value, which
            // differs from the one in FileLocatorFunction.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                // The seven-entry mask cycle repeats by position modulo 7 and is combined with the
                // per-pass key, 35 or 46.
                val mask = when (j % 7) {
                    0 -> 11
                    1 -> 21
                    2 -> 104
                    3 -> 120
                    4 -> 61
                    5 -> 75
                    else -> 113
                }
                chars[j] = (chars[j].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
