/*
 * Serializes and deserializes TextValue as a structure with one string element through
 * kotlinx.serialization. serialize opens a structure, hands element writing to TextValue.write and
 * closes it. deserialize reads element 0 either sequentially or through the element-index loop,
 * and records which elements were read in a bit mask. It passes the mask and the value to the
 * TextValue constructor. ControlFlag.current() is read first and decides how the two reading paths
 * combine.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object TextValueSerializer : GeneratedSerializer<TextValue> {
    /**
     * Five-slot table that supplies names to the descriptor: index 3 is its serial name and index
     * 1 its single element name.
     */
    private val strings: Array<String> = Array(5) { "" }

    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(this.strings[3], this, 1).apply {
            addElement(strings[1], false)
        }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer)

    override fun serialize(encoder: Encoder, value: TextValue) {
        val output = encoder.beginStructure(this.descriptor)
        TextValue.write(value, output, this.descriptor)
        output.endStructure(this.descriptor)
    }

    override fun deserialize(decoder: Decoder): TextValue {
        // Read once before the structure is opened, so one setting governs the whole call.
        val flag = ControlFlag.current()
        var seen1 = 0
        var value: String? = null
        val input = decoder.beginStructure(this.descriptor)
        val sequential = input.decodeSequentially()
        if (sequential) {
            value = input.decodeStringElement(this.descriptor, 0)
            // Sequential decoding reads every element in order, so all bits are set to mark each
            // element as present.
            seen1 = 0x7fffffff
        }
        // Without the flag the element loop runs even after sequential decoding and stops after element 0.
        if (!sequential || flag == null) loop@ while (true) {
            when (val index = input.decodeElementIndex(this.descriptor)) {
                CompositeDecoder.DECODE_DONE -> break@loop
                0 -> {
                    value = input.decodeStringElement(this.descriptor, 0)
                    // Bit 0 records that element 0 was read; the constructor receives this mask
                    // along with the value.
                    seen1 = seen1 or 0x1
                    if (flag == null) break@loop
                }

                else -> throw UnknownFieldException(index)
            }
        }
        input.endStructure(this.descriptor)
        return TextValue(
            seen1, value, null
        )
    }

    /** Decodes the encoded string table: two blobs, each made of length-prefixed chunks. */
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // Results are stored in the order their chunks appear across both blobs, into five slots
        // matching the table size.
        val decoded = arrayOfNulls<String>(5)
        var count = 0
        var blob = ""
        var length = blob.length
        var chunkLength = 7
        var key = 56
        var position = -1
        var secondBlob = false
        while (true) {
            position++
            decoded[count++] = decode(key, unmask(blob.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                // The char after each chunk holds the next chunk's length and is skipped by the
                // position++ at the top of the loop.
                chunkLength = blob[position].code
                continue
            }
            // The first blob's end switches to the second blob with its own first chunk length and
            // key. The second blob's end stops the loop.
            if (secondBlob) break
            secondBlob = true
            blob = ""
            length = blob.length
            chunkLength = 24
            key = 24
            position = -1
        }
        return decoded as Array<String>
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only single-character chunks get this extra XOR before decode runs.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7e).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 82
                1 -> 77
                2 -> 14
                3 -> 5
                4 -> 42
                5 -> 49
                else -> 126
            }
            // Each char is XORed with the key combined with a salt that cycles every seven
            // positions, so applying the same step twice restores the input.
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        // Interning makes equal results share one canonical String instance.
        return String(chars).intern()
    }
}
