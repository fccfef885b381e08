/*
 * Holds a label, a value and an enabled flag as a value type with field-wise equality and hashing,
 * and renders them with separator literals kept in a companion array. The companion init block
 * fills that array once at class load. It walks length-prefixed chunks and passes each through
 * toXorArray and then xorDecode with a per-block key. It swaps in the finished buffer only after
 * the last chunk.
 */
package com.jetbrains.toolbox

class NamedFlag(val label: String, val value: String, val enabled: Boolean) {
    override fun toString(): String {
        // The output is literal 3, label, literal 2, value, literal 0, enabled, in that order.
        val sb = StringBuilder(decodedStrings[3])

        sb.append(this.label)
        sb.append(decodedStrings[2])
        sb.append(this.value)
        sb.append(decodedStrings[0])
        sb.append(this.enabled)
        sb.append("")

        return sb.toString()
    }
    override fun hashCode(): Int {
        // Uses the 31-multiplier combination: with label hash 1, value hash 2 and enabled true,
        // the result is (1*31 + 2)*31 + 1 = 1024, and overflow wraps as Int arithmetic.
        var result = label.hashCode() * 31
        result += value.hashCode()
        result *= 31
        result += if (enabled) 1 else 0
        return result
    }

    /**
     * Compares the same three fields that hashCode combines, so equal flags always hash alike.
     */
    override fun equals(other: Any?) =
            this === other || other is NamedFlag && label == other.label && value == other.value && enabled == other.enabled

    companion object {
        // Decoded literals, filled once by the init block below
        private var decodedStrings: Array<String> = Array(5, { "" })

        init {
            // Literals are decoded into a local buffer and published when all are done
            val buffer = Array(5) { "" }
            // position is the next free buffer slot, and offset points at the current chunk's
            // length char; offset starts at -1 so the first increment lands on 0.
            var position = 0
            var encoded = ""
            var encodedLength = "".length
            // Each chunk is prefixed by its length
            var chunkLength = '\r'
            var offset = -1
            outer@ while (true) {
                var key = 9
                offset++
                if (encoded.isEmpty()) break@outer
                // A chunk is the chunkLength.code chars that follow its length char, with the
                // count stored as a Char.
                var chunk = encoded.substring(offset, offset + chunkLength.code)
                // mode -1 marks the first block, decoded with key 9, and mode 0 marks the second
                // block, decoded with key 15.
                var mode = -1
                while (true) {
                    val decoded = xorDecode(key, toXorArray(chunk))
                    when (mode) {
                        0 -> {
                            buffer[position++] = decoded
                            offset += chunkLength.code
                            if (offset < encodedLength) {
                                chunkLength = encoded[offset]
                            } else {
                                // Publishing the whole buffer at once means readers never see a
                                // half-filled array.
                                decodedStrings = buffer
                                break@outer
                            }
                        }

                        else -> {
                            buffer[position++] = decoded
                            offset += chunkLength.code
                            if (offset < encodedLength) {
                                chunkLength = encoded[offset]
                                continue@outer
                            }
                            // Switch to the second block of literals, decoded with another key
                            encoded = ""
                            encodedLength = "".length
                            chunkLength = '\u0016'
                            offset = -1
                        }
                    }
                    // Reached only after the first block ends; it re-reads the second block's
                    // first chunk with key 15 and stays in this inner loop for the rest of that
                    // block.
                    key = 15
                    offset++
                    chunk = encoded.substring(offset, offset + chunkLength.code)
                    mode = 0
                }
            }
        }

        private fun toXorArray(s: String): CharArray {
            val localCharAr = s.toCharArray()
            val localCharArLen = localCharAr.size
            // Single-character strings get an extra xor
            if (localCharArLen < 2) {
                localCharAr[0] = (localCharAr[0].code xor 0x2a).toChar()
            }
            return localCharAr
        }

        /**
         * @param key key combined with the per-position mask
         * @param localCharAr chars to decode in place
         * @return decoded, interned string
         */
        private fun xorDecode(key: Int, localCharAr: CharArray): String {
            val xcharArCached = localCharAr
            val xcharArlen = localCharAr.size
            var xi = 0
            val mask = key
            do {
                if (xcharArlen <= xi) {
                    break
                }
                // Each char is xored with key xor a seven-entry table value chosen by position mod
                // 7. With key 9, position 0 is xored with 9 xor 64 = 73, and position 7 reuses
                // that mask.
                xcharArCached[xi] = (xcharArCached[xi].code xor (mask xor when (xi % 7) {
                    0 -> 64
                    1 -> 91
                    2 -> 8
                    3 -> 108
                    4 -> 53
                    5 -> 97
                    else -> 42
                })).toChar()
                ++xi
            } while (true)
            val result = String(xcharArCached)
            return result.intern()
        }
    }
}
