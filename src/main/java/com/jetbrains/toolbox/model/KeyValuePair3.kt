/*
 * Holds a required name and value as a serializable pair with field-wise equality and hashing.
 * writeSelf writes both as plain string elements inside a structure the caller has already opened,
 * with no default check, since neither field has a default. toString joins the pair with entries
 * of the companion's seven-slot strings table. A private routine beside that table decodes packed
 * XOR blocks into an array of the same size.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable as FA
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@FA
class KeyValuePair3(val name: String, val value: String) {

    companion object {
        @JvmStatic
        fun writeSelf(self: KeyValuePair3, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // name is always element 0 and value element 1; both are non-null, so no null handling
            // is needed.
            output.encodeStringElement(serialDesc, 0, self.name)
            output.encodeStringElement(serialDesc, 1, self.value)

        }

        /**
         * Seven slots; toString reads indices 3 and 2.
         */
        private val strings: Array<String> = Array(7) { "" }

        // Strings are XOR-encoded and packed as length-prefixed segments in two blocks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(7)
            // The first segments are three chars and six chars long; the second unpack continues
            // at count, so the cast assumes exactly seven segments.
            val count = unpack("", 3, 108, decoded, 0)
            unpack("", 6, 7, decoded, count)
            return decoded as Array<String>
        }

        /**
         * Each later segment's length is the code of the char just before it, and the loop stops
         * once the index reaches the end of the block.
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
                chars[0] = (chars[0].code xor 0x33).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles every seven positions and is combined with key; the XORed text
                // is interned.
                val mask = when (i % 7) {
                    0 -> 5
                    1 -> 41
                    2 -> 15
                    3 -> 11
                    4 -> 76
                    5 -> 33
                    else -> 51
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

    }

    override fun toString(): String {
        // Both fields are non-null, so no "null" text appears from the fields themselves.
        return strings[3] + name + strings[2] + value + ""
    }

    override fun hashCode(): Int {
        // Standard 31-multiplier combination of the two fields used by equals.
        var result = name.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KeyValuePair3) return false

        if (name != other.name) return false
        if (value != other.value) return false

        return true
    }
}
