@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable as FA
import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlin.jvm.JvmStatic

@FA
class ItemList(
        private var name: String = "",
        private val items: List<UserCredentials>? = null
) {

    constructor(
            seen1: Int,
            name: String?,
            items: List<UserCredentials>?,
            serializationConstructorMarker: Ht?
    ) : this(
            if (seen1 and 1 != 0) name ?: "" else "",
            if (seen1 and 2 != 0) items else null
    )

    override fun toString(): String =
            strings[3] + name + strings[4] + items + ""

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other !is ItemList || name != other.name || items != other.items) return false
        }
        return true
    }

    override fun hashCode(): Int =
            name.hashCode() * 31 + (items?.hashCode() ?: 0)

    companion object {

        private val strings = Array(6) { "" }

        @JvmStatic
        fun write(value: ItemList, encoder: CompositeEncoder, serialDesc: SerialDescriptor) {
            if (value.name != "" || encoder.shouldEncodeElementDefault(serialDesc, 0)) {
                encoder.encodeStringElement(serialDesc, 0, value.name)
            }
            if (value.items != null || encoder.shouldEncodeElementDefault(serialDesc, 1)) {
                encoder.encodeNullableSerializableElement(serialDesc, 1, ArrayListSerializer(UserCredentialsSerializer), value.items)
            }
        }

        // The string table is stored encrypted in two blobs, each decoded with its own key
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(6)
            val next = decodeBlob("", 10, 113, result, 0)
            decodeBlob("", 11, 108, result, next)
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
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 17
                    1 -> 25
                    2 -> 14
                    3 -> 11
                    4 -> 51
                    5 -> 97
                    else -> 6
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
