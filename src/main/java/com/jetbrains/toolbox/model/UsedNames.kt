/*
 * Holds a serializable list of names under the serial key used_names, with an empty list as the
 * default. writeSelf writes the element and is called by UsedNamesSerializer.serialize between
 * beginStructure and endStructure. It writes element 0 unless the list equals the default and the
 * format skips defaults. A companion string table, filled when the class initialises through mask
 * and decode, supplies the toString prefix. equals and hashCode depend only on the list contents.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable as FA
import kotlinx.serialization.SerialName as Fz
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.StringSerializer

@FA
class UsedNames(@Fz("used_names") val usedNames: List<String> = listOf()) {
    companion object {
        @JvmStatic
        fun writeSelf(self: UsedNames, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // The comparison is by value, so any empty list counts as the default. For example,
            // emptyList() is left out unless shouldEncodeElementDefault for index 0 asks for it.
            if (self.usedNames != listOf<String>()
                || output.shouldEncodeElementDefault(
                    serialDesc,
                    0
                )
            )
                output.encodeSerializableElement(
                    serialDesc,
                    0,
                    ArrayListSerializer(
                        StringSerializer
                    ),
                    self.usedNames
                )
        }

        /**
         * Five slots, each starting as an empty string, are overwritten in order by the init loop.
         */
        private val strings = Array(5) { "" }

        // decodes the string table used by this class
        init {
            var count = 0
            var source = ""
            var sourceLength = source.length
            var chunkLength = '\u001b'.code
            var position = -1
            var key = 102
            var lastSource = false
            // Each pass takes chunkLength chars starting at position+1 and decodes them. The char
            // just after the chunk then gives the next chunk's length. When the first source runs
            // out, a second source with key 10 is processed once, and lastSource ends the loop
            // after it.
            while (true) {
                position++
                if (source.isEmpty()) break
                strings[count++] = decode(key, mask(source.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < sourceLength) {
                    chunkLength = source[position].code
                    continue
                }
                if (lastSource) break
                source = ""
                sourceLength = source.length
                chunkLength = '\n'.code
                position = -1
                key = 10
                lastSource = true
            }
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-character chunks get the extra xor with 0x3a; longer chunks go to decode
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            var index = 0
            while (index < chars.size) {
                // The salt cycles with period 7 over the index, and each char is xored with key
                // xor salt. For key 102 at index 0 that is 102 xor 116 = 18.
                val salt = when (index % 7) {
                    0 -> 116
                    1 -> 18
                    2 -> 105
                    3 -> 29
                    4 -> 49
                    5 -> 59
                    else -> 58
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
                index++
            }
            // intern returns the pooled instance for equal text.
            return String(chars).intern()
        }
    }

    override fun toString(): String = "${strings[0]}$usedNames"
    override fun hashCode(): Int = usedNames.hashCode()

    /**
     * An identity match returns true at once. Otherwise two instances are equal when their lists
     * are equal element by element, which agrees with hashCode.
     */
    override fun equals(other: Any?): Boolean = this === other || other is UsedNames && usedNames == other.usedNames
}
