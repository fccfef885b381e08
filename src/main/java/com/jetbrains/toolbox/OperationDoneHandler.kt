/*
 * Sends an event through SelfApi when invoked with Unit. The event name is entry 2 of a
 * three-entry string table built once in the companion's init block, and invoke suspends while
 * sendEvent runs.
 */
package com.jetbrains.toolbox

internal class OperationDoneHandler(private val selfApi: SelfApi) {
    suspend operator fun invoke(v: Unit) {
        // strings[2] needs at least three entries, which the init block provides by sizing parts
        // to 3 and filling every slot on the empty path.
        selfApi.sendEvent(strings[2])
    }

    companion object {
        private val strings: Array<String>

        init {
            // The table is stored as length-prefixed chunks, each decoded on its own.
            val parts = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            val encodedLen = encoded.length
            // The first chunk length is the code of '/', which is 47. Later lengths come from the
            // character after each chunk.
            var chunkLen = '/'.code
            var pos = -1
            while (true) {
                pos++
                if (encoded.isEmpty()) { parts.fill(""); break }
                parts[count++] = decodeString(52, decodeChars(encoded.substring(pos, pos + chunkLen)))
                pos += chunkLen
                // Stops once the position reaches or passes the last character; otherwise the next
                // length is read there.
                if (pos >= encodedLen) break
                chunkLen = encoded[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            val table = parts as Array<String>
            strings = table
        }

        private fun decodeString(key: Int, decoded: CharArray): String {
            val decodedLen = decoded.size

            for (i in 0 until decodedLen) {
                val decodedChar = decoded[i]
                // The call passes key 52, and positions 0 and 1 also use 52, so 52 xor 52 = 0
                // leaves those two characters unchanged. Other positions are xored with 52 xor
                // their cycle value.
                val intxor = key
                val internal = i % 7
                val xorint = 52
                var newDecodedChar: Int
                newDecodedChar = when (internal) {
                    0 -> xorint
                    1 -> xorint
                    2 -> 6
                    3 -> 69
                    4 -> 34
                    5 -> 127
                    else -> 80
                }
                val xoredOut = intxor xor newDecodedChar
                val finalChar = decodedChar.code xor xoredOut
                decoded[i] = finalChar.toChar()
            }

            return String(decoded).intern()
        }

        private fun decodeChars(check: String): CharArray {
            val chars = check.toCharArray()
            // A one-character chunk is also xored with 80 on its only character.
            if (chars.size < 2) chars[0] = (chars[0].code xor 80).toChar()
            return chars
        }
    }
}
