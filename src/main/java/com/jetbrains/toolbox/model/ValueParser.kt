/*
 * Turns a raw string into a CapabilityValue: text that Int parsing accepts becomes an IntValue,
 * and anything else becomes a StringValue. The StringValue's text is chosen by case-insensitive
 * comparison against entries of a seventeen-slot strings table, so parse's result for non-numeric
 * input depends entirely on that table. A private routine decodes packed XOR blocks into an array
 * of that size. The constructor is private, so instances can only be created within the class and
 * its companion.
 */
package com.jetbrains.toolbox.model

/**
 * Maps a raw value to an IntValue when it is numeric, otherwise to one of a fixed set of StringValues.
 **/
internal class ValueParser private constructor() {
    fun parse(str: String): CapabilityValue {
        // Accepts a sign and in-range digits only: "42" gives IntValue(42) and "-7" gives
        // IntValue(-7), while "4.2" or "3000000000" falls through to the string branch.
        val asNumber = str.toIntOrNull()
        return if (asNumber != null) {
            IntValue(asNumber)
        } else {
            StringValue(
                when {
                    str.equals(strings[3], true) -> strings[5]
                    str.equals(strings[13], true) -> strings[0]
                    str.equals("", true) -> strings[10]
                    str.equals(strings[4], true) -> strings[11]
                    str.equals(strings[16], true) -> strings[12]
                    str.equals(strings[1], true) -> strings[15]
                    str.equals(strings[8], true) || str.equals(strings[7], true) ||
                        str.equals(strings[9], true) -> strings[14]
                    else -> strings[2]
                }
            )
        }
    }

    companion object {
        /**
         * Indices up to 16 are read by parse.
         */
        private val strings: Array<String> = Array(17) { "" }

        // Strings are XOR-encoded and packed as length-prefixed segments in two blocks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(17)
            // Both blocks start with a seven-char segment; the second unpack continues at count,
            // so the cast assumes exactly seventeen segments.
            val count = unpack("", 7, 120, decoded, 0)
            unpack("", 7, 98, decoded, count)
            return decoded as Array<String>
        }

        /**
         * Each later segment's length is the code of the char preceding it, and the loop returns
         * the next free slot.
         */
        private fun unpack(block: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                target[count++] = decode(key, prepare(block.substring(index, index + length)))
                index += length
                if (index >= block.length) {
                    return count
                }
                length = block[index].code
                index++
            }
        }

        private fun prepare(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                // A one-char segment gets an extra XOR before decode.
                chars[0] = (chars[0].code xor 0x3c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each char is XORed with key xor a mask that cycles every seven positions, and
                // the result is interned.
                val mask = when (i % 7) {
                    0 -> 93
                    1 -> 61
                    2 -> 123
                    3 -> 13
                    4 -> 14
                    5 -> 63
                    else -> 60
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
