/*
 * Writes and reads UninstallApplicationRequest as a structure of two required string elements. The
 * descriptor built in init takes its serial name from slot 4 of the strings table and its element
 * names from slots 2 and 0. serialize brackets UninstallApplicationRequest.write with
 * beginStructure and endStructure. deserialize passes both strings and a mask of the elements it
 * read to the request's constructor.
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

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
internal object UninstallApplicationRequestSerializer : GeneratedSerializer<UninstallApplicationRequest>
{
    /**
     * Declared above init, so it is set before init reads it: Kotlin runs property initializers
     * and init blocks in source order.
     */
    private val strings: Array<String> = Array(6) { "" }

    override val descriptor: SerialDescriptor

    init {
        val pluginDescriptor = PluginGeneratedSerialDescriptor(strings[4], this, 2)
        pluginDescriptor.addElement(strings[2], false)
        pluginDescriptor.addElement(strings[0], false)
        descriptor = pluginDescriptor
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(StringSerializer, StringSerializer)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: UninstallApplicationRequest) {
        val descriptor = this.descriptor
        val output = encoder.beginStructure(descriptor)
        UninstallApplicationRequest.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): UninstallApplicationRequest {
        var element0: String? = null
        var element1: String? = null
        var seenElements = 0
        val descriptor = this.descriptor
        val input = decoder.beginStructure(descriptor)
        if (input.decodeSequentially()) {
            element0 = input.decodeStringElement(descriptor, 0)
            element1 = input.decodeStringElement(descriptor, 1)
            // Every bit is set, since both elements were read in order.
            seenElements = Int.MAX_VALUE
        } else {
            // Elements come by index here. A repeated index overwrites the earlier string, and an
            // element never sent stays null with its bit clear.
            while (true) {
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> break
                    0 -> {
                        element0 = input.decodeStringElement(descriptor, 0)
                        seenElements = seenElements or 1
                    }
                    1 -> {
                        element1 = input.decodeStringElement(descriptor, 1)
                        seenElements = seenElements or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // For example, reading only element 1 gives mask 2 and a null first string.
        return UninstallApplicationRequest(seenElements, element0, element1, null)
    }

    // Builds the string table from two encoded blocks
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(6)
        // decodeBlock returns the next free slot, so the second block fills the slots after the
        // first block's.
        val count = decodeBlock("", 7, 120, decoded, 0)
        decodeBlock("", 20, 56, decoded, count)
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    // Each block holds length-prefixed entries; the length of the first entry is passed in
    private fun decodeBlock(block: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        // Example: firstLength 7 and a 10-char block whose char 7 has code 2 give the entries
        // [0,7) and [8,10). index then reaches 10, and start + 2 is returned.
        var count = start
        var length = firstLength
        var index = 0
        while (true) {
            // start plus the block's entries must stay within the array's six slots.
            out[count++] = decode(key, prepare(block.substring(index, index + length)))
            index += length
            if (index >= block.length) {
                return count
            }
            length = block[index].code
            index++
        }
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        // Only a one-char entry gets the extra XOR with 0x16 first.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x16).toChar()
        }
        return chars
    }

    /**
     * For example, key 120 at index 0 XORs with 120 xor 2 = 122. The mask repeats every seven
     * chars, and intern makes equal results share one instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 2
                1 -> 82
                2 -> 42
                3 -> 86
                4 -> 82
                5 -> 106
                else -> 22
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
