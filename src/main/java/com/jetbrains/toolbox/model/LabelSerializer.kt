@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object LabelSerializer : GeneratedSerializer<Label> {
    private val strings = Array(5) { "" }
    override val descriptor: SerialDescriptor
    init {
        val he = PluginGeneratedSerialDescriptor(this.strings[4], this, 1)
        he.addElement(this.strings[3], true)
        descriptor = he
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    override fun deserialize(decoder: Decoder): Label {
        var bitMask0 = 0
        var label: kotlin.String? = null
        val input = decoder.beginStructure(descriptor)
        if (input.decodeSequentially()) {
            label = input.decodeStringElement(descriptor, 0); bitMask0 = bitMask0 or  Int.MAX_VALUE
        } else {
            loop@while (true) {
                when(val index = input.decodeElementIndex(descriptor)) {
                    -1 -> break@loop; 0 -> { label = input.decodeStringElement(descriptor, 0); bitMask0 = bitMask0 or  1 }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        return Label(bitMask0, label, null)
    }

    override fun serialize(encoder: Encoder, value: Label) {
        val serialDesc = descriptor
        val output = encoder.beginStructure(serialDesc)
        Label.write(value, output, serialDesc)
        output.endStructure(serialDesc)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer)

    // The string table is stored encrypted in two blobs, each decoded with its own key
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(5)
        val next = decodeBlob("", 5, 113, result, 0)
        decodeBlob("", 6, 10, result, next)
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
            chars[0] = (chars[0].code xor 0x3b).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 23
                1 -> 43
                2 -> 69
                3 -> 99
                4 -> 68
                5 -> 11
                else -> 59
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
