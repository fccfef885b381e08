@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object ItemListSerializer : GeneratedSerializer<ItemList> {
    private val strings = Array(6) { "" }
    override val descriptor: SerialDescriptor
    init {
        val he = PluginGeneratedSerialDescriptor(this.strings[0], this, 2)
        he.addElement(this.strings[1], true)
        he.addElement(this.strings[2], true)
        descriptor = he
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    @Suppress("UNCHECKED_CAST")
    override fun deserialize(decoder: Decoder): ItemList {
        var bitMask0 = 0
        var name: kotlin.String? = null
        var items: List<UserCredentials>? = null
        val input = decoder.beginStructure(descriptor)
        if (input.decodeSequentially()) {
            name = input.decodeStringElement(descriptor, 0); bitMask0 = bitMask0 or  Int.MAX_VALUE
            items = input.decodeNullableSerializableElement(descriptor, 1, ArrayListSerializer(UserCredentialsSerializer)); bitMask0 = bitMask0 or  Int.MAX_VALUE
        } else {
            loop@while (true) {
                when(val index = input.decodeElementIndex(descriptor)) {
                    -1 -> break@loop; 0 -> { name = input.decodeStringElement(descriptor, 0); bitMask0 = bitMask0 or  1 }
                    1 -> { items = input.decodeNullableSerializableElement(descriptor, 1, ArrayListSerializer(UserCredentialsSerializer), items); bitMask0 = bitMask0 or  2 }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor); return ItemList(bitMask0, name, items, null)
    }

    override fun serialize(encoder: Encoder, value: ItemList) {
        val serialDesc = descriptor
        val output = encoder.beginStructure(serialDesc)
        ItemList.write(value, output, serialDesc)
        output.endStructure(serialDesc)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer,
        ArrayListSerializer(UserCredentialsSerializer).nullable)

    // The string table is stored encrypted in two blobs, each decoded with its own key
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(6)
        val next = decodeBlob("", 26, 6, result, 0)
        decodeBlob("", 5, 21, result, next)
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
            chars[0] = (chars[0].code xor 0x21).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 91
                1 -> 62
                2 -> 55
                3 -> 71
                4 -> 52
                5 -> 13
                else -> 33
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
