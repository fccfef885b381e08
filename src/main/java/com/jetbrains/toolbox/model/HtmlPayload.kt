/*
 * Holds an optional HTML string and an optional KeyValuePair3 as a serializable value with
 * field-wise equality and hashing. HtmlPayloadSerializer opens a structure, calls writeSelf to
 * emit the elements, then closes the structure, so writeSelf itself writes only elements. A null
 * element is skipped unless the encoder asks for defaults to be written. The html property goes by
 * the serial name full_html, set through the SerialName annotation imported as Fz. toString joins
 * both fields with entries of the companion's strings table, and a private routine beside that
 * table decodes packed XOR blocks into an array of the same size.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable as FA
import kotlinx.serialization.SerialName as Fz
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.StringSerializer

@FA
class HtmlPayload(@Fz("full_html") val html: String? = null, val config: KeyValuePair3? = null) {

    companion object {
        @JvmStatic
        fun writeSelf(self: HtmlPayload, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Element 0 is html and element 1 is config, matching the descriptor's order. A null
            // equals the constructor default, so leaving it out still round-trips, because
            // deserialize starts each field at null.
            if (self.html != null || output.shouldEncodeElementDefault(serialDesc, 0)) {
                output.encodeNullableSerializableElement(serialDesc, 0, StringSerializer, self.html)
            }
            if (self.config != null || output.shouldEncodeElementDefault(serialDesc, 1)) {
                output.encodeNullableSerializableElement(serialDesc, 1, KeyValuePairSerializer, self.config)
            }

        }

        /**
         * Five slots; toString reads indices 4 and 0.
         */
        private val strings: Array<String> = Array(5) { "" }

        // Strings are XOR-encoded and packed as length-prefixed segments in two blocks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(5)
            // The first unpack returns the next free slot and the second continues from it, so
            // both blocks fill one array in order. The cast assumes they yield exactly five
            // segments: more would overflow the array, fewer would leave nulls.
            val count = unpack("", 7, 79, decoded, 0)
            unpack("", 10, 50, decoded, count)
            return decoded as Array<String>
        }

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
                // A one-char segment gets an extra XOR before the positional pass in decode.
                chars[0] = (chars[0].code xor 0x3e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles every seven positions, so position 8 uses the same mask as
                // position 1. Each char is XORed with key xor mask, and intern makes equal results
                // share one instance.
                val mask = when (i % 7) {
                    0 -> 116
                    1 -> 34
                    2 -> 3
                    3 -> 88
                    4 -> 58
                    5 -> 53
                    else -> 62
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

    }

    override fun toString(): String {
        // A null field prints as "null" through string concatenation.
        return strings[4] + html + strings[0] + config + ""
    }

    override fun hashCode(): Int {
        // A null counts as 0, and both fields feed the hash, which keeps it consistent with
        // equals.
        var result = html?.hashCode() ?: 0
        result = 31 * result + (config?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HtmlPayload) return false

        if (html != other.html) return false
        // Relies on KeyValuePair3.equals, which compares name and value.
        if (config != other.config) return false

        return true
    }
}
