/*
 * Serializes and deserializes TaskPair as a structure with two required string elements. The
 * descriptor names come from a strings array in init, and childSerializers supplies a
 * StringSerializer for each element. deserialize tracks the elements it has read in a two-bit mask
 * passed to the TaskPair constructor. When AppInfo.defaultValue() returns null, reading index 0
 * also reads index 1 and ends the loop. serialize brackets TaskPair.write with beginStructure and
 * endStructure.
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

object TaskPairSerializer : GeneratedSerializer<TaskPair> {
    override val descriptor: SerialDescriptor

    init {
        val strings = Array(6) { "" }
        // The count 2 must match the two addElement calls and the two child serializers.
        val descriptor = PluginGeneratedSerialDescriptor(strings[1], this, 2)
        descriptor.addElement(strings[2], false)
        descriptor.addElement(strings[3], false)
        this.descriptor = descriptor
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(StringSerializer, StringSerializer)
    }

    override fun deserialize(decoder: Decoder): TaskPair {
        val desc = this.descriptor
        val defaultValue = AppInfo.defaultValue()
        // Bit 0 marks the first string and bit 1 the second; reading both gives 1 or 2 = 3.
        var seenMask = 0
        var firstValue: String? = null
        var secondValue: String? = null
        val input = decoder.beginStructure(desc)
        var finished = false
        // Sequential decoding reads both strings in declaration order without indices and marks
        // every element with Int.MAX_VALUE.
        if (input.decodeSequentially()) {
            firstValue = input.decodeStringElement(desc, 0)
            secondValue = input.decodeStringElement(desc, 1)
            seenMask = Int.MAX_VALUE
            // The index loop runs after sequential reading only when AppInfo.defaultValue()
            // returned null.
            finished = defaultValue != null
        }
        while (!finished) {
            val index = input.decodeElementIndex(desc)
            // -1 means no elements remain.
            if (index == -1) break
            // Only indices 0 and 1 are valid, and anything else throws UnknownFieldException.
            if (index != 0 && index != 1) throw UnknownFieldException(index)
            // without a default value the following element is read as well and decoding stops
            if (index == 0) {
                firstValue = input.decodeStringElement(desc, 0)
                seenMask = seenMask or 1
                // With a non-null default value, control goes back for the next index. Otherwise
                // it falls through and reads element 1 as well.
                if (defaultValue != null) continue
            }
            // Reached for index 1, or after element 0 when the default value is null.
            secondValue = input.decodeStringElement(desc, 1)
            seenMask = seenMask or 2
            // A null default value ends decoding after element 1. Otherwise the loop waits for -1.
            if (defaultValue == null) break
        }
        // endStructure lets the decoder finish the structure before the result is built.
        input.endStructure(desc)
        // The trailing null fills the constructor's last parameter.
        return TaskPair(seenMask, firstValue, secondValue, null)
    }

    override fun serialize(encoder: Encoder, value: TaskPair) {
        val outputElementEncoder = encoder.beginStructure(descriptor)
        val descriptor = this.descriptor
        // TaskPair.write encodes both strings into the opened structure encoder.
        TaskPair.write(value, outputElementEncoder, descriptor)
        outputElementEncoder.endStructure(descriptor)
    }

    /**
     * Returns the GeneratedSerializer default, as TaskPair is used here without type arguments.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    // two blocks of chunks, each block with its own key; every chunk after the first is prefixed by its length
    private fun decodeStrings(): Array<String> {
        // Six slots take the chunks of both blocks, since count is not reset when the block
        // changes.
        val strings = Array(6) { "" }
        var count = 0
        var data = ""
        var length = "".length
        var chunkLength = 7
        var position = -1
        var key = 73
        var lastBlock = false
        while (true) {
            // Skips the length character before each later chunk; the first chunk begins at index
            // 0.
            position++
            strings[count++] = decode(key, chunkChars(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                // The code of the character after a chunk sets the next chunk's length.
                chunkLength = data[position].code
                continue
            }
            // The first time a block is used up, the second block's data, key 64 and chunk length
            // 5 are loaded; the second time, the strings are returned.
            if (lastBlock) {
                return strings
            }
            data = ""
            length = "".length
            chunkLength = 5
            position = -1
            key = 64
            lastBlock = true
        }
    }

    private fun chunkChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only one-character chunks get the extra XOR with 0x72.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x72).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            // The mask repeats every seven positions, so position 10 uses 10 % 7 = 3 and mask 101.
            // It is combined with the key by XOR.
            val mask = when (position % 7) {
                0 -> 54
                1 -> 3
                2 -> 105
                3 -> 101
                4 -> 67
                5 -> 57
                else -> 114
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        // Interning returns the JVM's shared instance for equal strings.
        return (String(chars) as java.lang.String).intern()
    }
}
