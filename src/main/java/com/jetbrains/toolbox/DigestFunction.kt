/*
 * Computes a message digest over the string given at construction and returns it as text behind a
 * fixed prefix. apply ignores its own input, so the same instance always digests the same data.
 * The algorithm name and the prefix are read from the companion's string table. The companion's
 * unpack, mask and decode turn packed literals into that table's entries.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import java.util.function.Function

internal class DigestFunction<T, R>(private val data: String) : Function<String, String> {

    override fun apply(input: String): String {
        // A fresh MessageDigest is obtained on every call, so separate calls share no digest
        // state.
        val instance = MessageDigest.getInstance(strings[1])
        instance.update(data.toByteArray(Charsets.UTF_8))
        // FileCopier.bytesToText renders the digest bytes, and table entry 4 is placed in front.
        return strings[4] + FileCopier.bytesToText(instance.digest())
    }

    companion object {

        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = Array(5) { "" }

        /**
         * The second unpack starts at the index the first one returns, so both literals fill one
         * contiguous five-slot array.
         */
        private fun decodeStrings(): Array<String> = arrayOfNulls<String>(5).also {
            val count = unpack("", ',', 110, it, 0)
            unpack("", '\u0002', 91, it, count)
        } as Array<String>

        /**
         * Splits a packed literal into length-prefixed parts, decodes each part into [out]
         * starting at [start] and returns the next free index.
         */
        private fun unpack(packed: String, firstLength: Char, key: Int, out: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength.code
            var position = 0
            while (true) {
                out[index++] = decode(key, mask(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) {
                    return index
                }
                length = packed[position].code
                position++
            }
        }

        /** Flips the first char of a part shorter than two chars. */
        private fun mask(part: String): CharArray {
            val chars = part.toCharArray()
            // Only one-char parts are altered; the part must be non-empty because chars[0] is
            // read.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x79).toChar()
            }
            return chars
        }

        /** Decodes an obfuscated string literal. */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 102
                    1 -> 6
                    2 -> 110
                    3 -> 8
                    4 -> 20
                    5 -> 55
                    else -> 121
                }
                // The XOR value cycles with the index modulo 7, e.g. key 110 and salt 102 at index
                // 0 give 110 xor 102 = 8.
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
