/*
 * Serializes OptionsHolder with kotlinx.serialization as a structure with one element, a FeedItem
 * at index 0. serialize opens a structure, lets OptionsHolder.write emit the fields and closes it.
 * deserialize either reads the element directly or loops over element indices. It records the
 * elements it saw in a bitmask, which goes to OptionsHolder's constructor. A private routine
 * rebuilds the five-entry name table from two encoded blocks.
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
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.FeedItemSerializer

object OptionsHolderSerializer : GeneratedSerializer<OptionsHolder> {
    private val strings: Array<String> = Array(5) { "" }

    /**
     * The descriptor takes its serial name from entry 4 and declares one element, named by entry
     * 2; false marks that element as not optional.
     */
    private val classDescriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[4], this, 1).apply {
        addElement(strings[2], false)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Array positions must match element indices: FeedItemSerializer sits at index 0.
        return arrayOf(FeedItemSerializer)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override val descriptor: SerialDescriptor
        get() = classDescriptor

    override fun serialize(encoder: Encoder, obj: OptionsHolder) {
        val output = encoder.beginStructure(descriptor)
        // Field writing is delegated to OptionsHolder.write, and it must run between
        // beginStructure and endStructure.
        OptionsHolder.write(obj, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): OptionsHolder {
        val desc = descriptor

        var bitMask0 = 0
        var options: FeedItem? = null
        val input = decoder.beginStructure(desc)
        var done = false
        // When the format promises all elements in order, element 0 is read once with no index
        // loop.
        if (input.decodeSequentially()) {
            options = input.decodeSerializableElement(desc, 0, FeedItemSerializer)
            // Int.MAX_VALUE sets every bit, marking all elements as present.
            bitMask0 = Int.MAX_VALUE
            done = true
        }
        while (!done) {
            // -1 means the input is finished, 0 reads options, and any other index throws
            // UnknownFieldException.
            when (val i = input.decodeElementIndex(desc)) {
                -1 -> {
                    done = true
                }
                0 -> {
                    // The earlier value is passed in, so a repeated key is decoded with the
                    // previous result available.
                    options = input.decodeSerializableElement(desc, 0, FeedItemSerializer, options)
                    bitMask0 = bitMask0 or 1
                }
                else -> throw UnknownFieldException(i)
            }
        }
        input.endStructure(desc)
        // Bit 0 is set only if options was read; empty input gives mask 0 and null options.
        return OptionsHolder(bitMask0, options, null)
    }

    // The string table is stored as two encoded blocks of length-prefixed chunks.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(5)
        // The second block writes from the count the first returns.
        val count = decodeBlock("", 7, 95, result, 0)
        decodeBlock("", 5, 7, result, count)
        return result as Array<String>
    }

    // Each chunk after the first is preceded by a char holding its length.
    private fun decodeBlock(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        var index = start
        var length = firstLength
        var pos = -1
        while (true) {
            // The first chunk is 7 chars in the first block and 5 in the second; each later length
            // is the char code before its chunk.
            pos++
            out[index++] = decode(key, prepare(blob.substring(pos, pos + length)))
            pos += length
            if (pos >= blob.length) {
                return index
            }
            length = blob[pos].code
        }
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        // One-char chunks get an extra XOR with 0x6d.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6d).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask cycles over seven positions and is XORed with the block's key, 95 or 7.
            val mask = when (i % 7) {
                0 -> 1
                1 -> 99
                2 -> 94
                3 -> 17
                4 -> 83
                5 -> 1
                else -> 109
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
