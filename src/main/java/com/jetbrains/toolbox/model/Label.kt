package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable as FA
import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@FA
class Label(
        var label: String = ""
) {

    constructor(
            seen1: Int,
            label: String?,
            serializationConstructorMarker: Ht?
    ) : this(
            if (seen1 and 1 != 0) label ?: "" else ""
    )

    override fun toString(): String =
            strings[0] + label + ""

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other !is Label || label != other.label) return false
        }
        return true
    }

    override fun hashCode(): Int =
            label.hashCode()

    companion object {

        private val strings = Array(6) { "" }

        @JvmStatic
        fun write(value: Label, encoder: CompositeEncoder, serialDesc: SerialDescriptor) {
            if (value.label != "" || encoder.shouldEncodeElementDefault(serialDesc, 0)) {
                encoder.encodeStringElement(serialDesc, 0, value.label)
            }
        }

        // The string table is stored encrypted in two blobs, each decoded with its own key
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(6)
            val next = decodeBlob("", ' '.code, 7, result, 0)
            decodeBlob("", 6, 113, result, next)
            return result as Array<String>
        }

        // Each chunk after the first is preceded by a char holding its length
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                out[count++] = decrypt(key, toChars(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) return count
                length = blob[index].code
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x39).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 114
                    1 -> 1
                    2 -> 123
                    3 -> 11
                    4 -> 125
                    5 -> 40
                    else -> 57
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
