/*
 * Serializes and deserializes TaskInfo as a structure with three required elements: two strings
 * and a list of strings. The descriptor names come from a strings array in init, and
 * childSerializers lists the serializers in element order. deserialize reads elements by index and
 * sets one bit per element in a mask passed to the TaskInfo constructor. When
 * AppInfo.defaultValue() returns null, one pass reads from the given index through the last
 * element and stops. serialize brackets TaskInfo.write with beginStructure and endStructure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object TaskInfoSerializer : GeneratedSerializer<TaskInfo> {
    override val descriptor: SerialDescriptor

    init {
        val strings = Array(7) { "" }
        // The count 3 must equal the number of addElement calls and the length of the
        // childSerializers array.
        val descriptor = PluginGeneratedSerialDescriptor(strings[3], this, 3)
        descriptor.addElement(strings[1], false)
        descriptor.addElement(strings[5], false)
        descriptor.addElement(strings[0], false)
        this.descriptor = descriptor
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // The array order follows the element indices 0, 1 and 2 that deserialize decodes.
        return arrayOf(StringSerializer, StringSerializer, ArrayListSerializer(StringSerializer))
    }

    override fun deserialize(decoder: Decoder): TaskInfo {
        val desc = this.descriptor
        // Bits 0, 1 and 2 stand for the three elements; reading elements 1 and 2 gives 2 or 4 = 6.
        var seenMask = 0
        var firstValue: String? = null
        val defaultValue = AppInfo.defaultValue()
        var secondValue: String? = null
        var items: List<*>? = null
        val input = decoder.beginStructure(desc)
        var finished = false
        // Sequential formats deliver all three elements in order, so they are read without indices
        // and the mask becomes Int.MAX_VALUE.
        if (input.decodeSequentially()) {
            firstValue = input.decodeStringElement(desc, 0)
            secondValue = input.decodeStringElement(desc, 1)
            items = input.decodeSerializableElement(desc, 2, ArrayListSerializer(StringSerializer)) as List<*>?
            seenMask = Int.MAX_VALUE
            // After sequential reading, the index loop runs only if AppInfo.defaultValue()
            // returned null.
            finished = defaultValue != null
        }
        while (!finished) {
            val index = input.decodeElementIndex(desc)
            if (index == -1) break
            // Indices outside 0..2 are rejected, so an unknown element fails instead of being
            // skipped.
            if (index !in 0..2) throw UnknownFieldException(index)
            // without a default value the following elements are read in order and decoding stops
            if (index == 0) {
                // With a non-null default value, continue returns to decodeElementIndex. Otherwise
                // control falls through to the reads of elements 1 and 2.
                firstValue = input.decodeStringElement(desc, 0)
                seenMask = seenMask or 1
                if (defaultValue != null) continue
            }
            // Reached for index 1 or after a fall-through from index 0. For example, with a null
            // default value index 0 reads all three elements and leaves mask 7.
            if (index <= 1) {
                secondValue = input.decodeStringElement(desc, 1)
                seenMask = seenMask or 2
                if (defaultValue != null) continue
            }
            // The items read earlier are passed as the previous value so the list serializer can
            // merge a repeated element.
            items = input.decodeSerializableElement(desc, 2, ArrayListSerializer(StringSerializer), items) as List<*>?
            seenMask = seenMask or 4
            if (defaultValue == null) break
        }
        // endStructure runs after the loop on every path that does not throw.
        input.endStructure(desc)
        // The trailing null fills the constructor's last parameter.
        return TaskInfo(seenMask, firstValue, secondValue, items, null)
    }

    override fun serialize(encoder: Encoder, value: TaskInfo) {
        val outputElementEncoder = encoder.beginStructure(descriptor)
        val descriptor = this.descriptor
        // TaskInfo.write encodes the three fields into the opened structure encoder.
        TaskInfo.write(value, outputElementEncoder, descriptor)
        outputElementEncoder.endStructure(descriptor)
    }

    /**
     * Returns the GeneratedSerializer default, since TaskInfo is used here without type arguments.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    // two blocks of chunks, each block with its own key; every chunk after the first is prefixed by its length
    private fun decodeStrings(): Array<String> {
        // Seven slots receive every chunk from both blocks, because count is never reset between
        // blocks.
        val strings = Array(7) { "" }
        var count = 0
        var data = ""
        var length = "".length
        var chunkLength = 13
        var position = -1
        var key = 19
        var lastBlock = false
        while (true) {
            // Skips the length character ahead of each later chunk; the first chunk starts at
            // index 0.
            position++
            strings[count++] = decode(key, chunkChars(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                // The next chunk's length is the code of the character after the current chunk.
                chunkLength = data[position].code
                continue
            }
            // The first exhausted block switches to the second block's data, key 43 and first
            // chunk length 7; the second ends the method.
            if (lastBlock) {
                return strings
            }
            data = ""
            length = "".length
            chunkLength = 7
            position = -1
            key = 43
            lastBlock = true
        }
    }

    private fun chunkChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // A one-character chunk is XORed with 0x54 before decode; longer chunks are passed as they
        // are.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x54).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            // The masks cycle with period seven, so position 8 uses 8 % 7 = 1 and mask 31 before
            // the XOR with the key.
            val mask = when (position % 7) {
                0 -> 125
                1 -> 31
                2 -> 62
                3 -> 63
                4 -> 77
                5 -> 75
                else -> 84
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share the JVM's canonical instance.
        return (String(chars) as java.lang.String).intern()
    }
}
