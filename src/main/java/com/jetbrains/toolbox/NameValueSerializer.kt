/*
 * Reads and writes NameValue as a one-element structure holding the name string. serialize hands
 * the field writing to NameValue.write. deserialize decodes the name either sequentially or by
 * index and passes a bit mask of what it read to NameValue's deserialization constructor. Whether
 * decoding stops early depends only on whether AppInfo.marker() is null. The descriptor's names
 * come from the positional table strings.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

internal object NameValueSerializer : GeneratedSerializer<NameValue> {

    /**
     * Declared before descriptor so it is filled first; only indexes 1 and 3 are read.
     */
    private val strings = List(4) { "" }

    /**
     * A single entry, matching element 0 of the descriptor.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer)

    override fun serialize(encoder: Encoder, obj: NameValue) {
        val descriptor = descriptor
        val compositeOutput = encoder.beginStructure(descriptor)
        NameValue.write(obj, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): NameValue {
        // Only whether the marker is null matters; its value is not used otherwise.
        val marker = AppInfo.marker()
        // Bit 0 records the name as read; a sequential read sets every bit.
        var bitMask0 = 0
        var name: String? = null
        decoder.beginStructure(descriptor).run {
            var decoded = false
            if (decodeSequentially()) {
                bitMask0 = Int.MAX_VALUE
                name = decodeStringElement(descriptor, 0)
                decoded = marker != null
            }
            // with a null marker the loop also runs after a sequential read and stops after one element
            if (!decoded) loop@ while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        bitMask0 = bitMask0 or 1
                        name = decodeStringElement(descriptor, 0)
                        // With a null marker, reading ends after the first name element, even if
                        // more elements remain.
                        if (marker == null) break@loop
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
            endStructure(descriptor)
        }
        // If no name element was read, name stays null, and the name!! in NameValue's constructor
        // throws NullPointerException.
        return NameValue(bitMask0, name, null)
    }

    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[1], this, 1).also { it.addElement(strings[3], false) }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    /**
     * The parts of both segments are appended in order: the first with a first part of 7 chars and
     * key 112, the second with 11 chars and key 74.
     */
    private fun decodeStrings(): List<String> {
        val result = ArrayList<String>()
        // each segment is decoded with its own key
        decodeSegment("", 7, 112, result)
        decodeSegment("", 11, 74, result)
        return result
    }

    // a segment holds length-prefixed parts; the first length is given by the caller
    private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var partLength = firstLength
        // Starts at -1 because each step first moves past the preceding length char.
        var index = -1
        while (true) {
            index++
            out += unmask(key, toMaskedChars(data.substring(index, index + partLength)))
            index += partLength
            if (index >= data.length) break
            partLength = data[index].code
        }
    }

    private fun toMaskedChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Only a single-char part gets an extra xor with 0x27.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x27).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every 7 positions; for example, index 7 gives 7 % 7 = 0, so it uses
            // 95 xor key.
            val mask = when (i % 7) {
                0 -> 95
                1 -> 85
                2 -> 75
                3 -> 21
                4 -> 51
                5 -> 106
                else -> 39
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interned so that equal decoded strings share one instance.
        return String(chars).intern()
    }
}
