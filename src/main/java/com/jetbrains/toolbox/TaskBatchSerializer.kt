/*
 * Serializes and deserializes TaskBatch as a kotlinx.serialization structure with one element: a
 * list whose items go through ElementSerializer. The init block builds the descriptor from entries
 * of a strings array. deserialize and serialize each open and close a structure on that
 * descriptor. Decoding records the elements it has read in a bit mask that is passed to the
 * TaskBatch constructor, and TaskBatch.write encodes the fields. decodeStrings, chunkChars and
 * decode turn length-prefixed chunks into interned strings by XOR.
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
import com.jetbrains.toolbox.model.ElementSerializer

object TaskBatchSerializer : GeneratedSerializer<TaskBatch> {
    override val descriptor: SerialDescriptor

    init {
        val strings = Array(5) { "" }
        // The element count of 1 must match the single addElement call below and the single entry
        // in childSerializers.
        val descriptor = PluginGeneratedSerialDescriptor(strings[4], this, 1)
        // The false argument marks the element as not optional, so the format treats it as
        // required.
        descriptor.addElement(strings[2], false)
        this.descriptor = descriptor
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(ArrayListSerializer(ElementSerializer))
    }

    override fun deserialize(decoder: Decoder): TaskBatch {
        val defaultValue = AppInfo.defaultValue()
        val desc = this.descriptor
        // Bit 0 is set once the list has been read, and the finished mask goes to the constructor.
        var seenMask = 0
        var list: List<*>? = null
        val input = decoder.beginStructure(desc)
        var finished = false
        // In sequential mode the format supplies elements in declaration order, so the list is
        // read without asking for an index. seenMask then becomes Int.MAX_VALUE, which marks every
        // element as present.
        if (input.decodeSequentially()) {
            list = input.decodeSerializableElement(desc, 0, ArrayListSerializer(ElementSerializer)) as List<*>?
            seenMask = Int.MAX_VALUE
            finished = defaultValue != null
        }
        while (!finished) {
            // decodeElementIndex returns -1 when no elements remain. Any index other than 0 is
            // rejected with UnknownFieldException.
            when (val index = input.decodeElementIndex(desc)) {
                -1 -> break
                0 -> {
                    // Passing the list read so far as the previous value lets the list serializer
                    // merge a repeated element instead of discarding the earlier items.
                    list = input.decodeSerializableElement(desc, 0, ArrayListSerializer(ElementSerializer), list) as List<*>?
                    seenMask = seenMask or 1
                    // without a default value decoding stops after this element
                    if (defaultValue == null) break
                }
                else -> throw UnknownFieldException(index)
            }
        }
        // endStructure has to follow the reads so the decoder can consume the end of the
        // structure.
        input.endStructure(desc)
        return TaskBatch(seenMask, list, null)
    }

    override fun serialize(encoder: Encoder, value: TaskBatch) {
        val outputElementEncoder = encoder.beginStructure(descriptor)
        val descriptor = this.descriptor
        // TaskBatch.write emits the fields between beginStructure and endStructure, so the format
        // sees one complete object.
        TaskBatch.write(value, outputElementEncoder, descriptor)
        outputElementEncoder.endStructure(descriptor)
    }

    /**
     * Returns the GeneratedSerializer default because TaskBatch is used here without type
     * arguments.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    // two blocks of chunks, each block with its own key; every chunk after the first is prefixed by its length
    private fun decodeStrings(): Array<String> {
        // The five slots must hold every chunk from both blocks, because count advances once per
        // chunk and is never reset.
        val strings = Array(5) { "" }
        var count = 0
        var data = ""
        var length = "".length
        var chunkLength = 5
        var position = -1
        var key = 6
        var lastBlock = false
        while (true) {
            // position starts one before a chunk, so this step moves past the length character;
            // for the first chunk it moves from -1 to 0.
            position++
            strings[count++] = decode(key, chunkChars(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                // The code of the character at position gives the length of the next chunk.
                chunkLength = data[position].code
                continue
            }
            // When a block runs out, the first time the second block's data, length and key are
            // loaded; the second time the collected strings are returned.
            if (lastBlock) {
                return strings
            }
            data = ""
            length = "".length
            chunkLength = 7
            position = -1
            key = 117
            lastBlock = true
        }
    }

    private fun chunkChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only a one-character chunk gets this extra XOR with 0x7e; longer chunks pass through
        // unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7e).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            // The mask repeats every seven characters, so position 9 uses 9 % 7 = 2 and mask 100.
            // Each character is XORed with key XOR mask.
            val mask = when (position % 7) {
                0 -> 98
                1 -> 111
                2 -> 100
                3 -> 35
                4 -> 19
                5 -> 126
                else -> 126
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        // intern returns the JVM's canonical instance, so equal results share one String object.
        return (String(chars) as java.lang.String).intern()
    }
}
