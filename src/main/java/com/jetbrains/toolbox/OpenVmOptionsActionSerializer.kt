/*
 * Serializes OpenVmOptionsAction as a structure of two string elements. serialize hands the
 * element writing to OpenVmOptionsAction.write. deserialize reads both strings along with a
 * presence mask and builds the action. The init block takes the serial name and element names from
 * the strings table, which is initialized first because it is declared above.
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

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object OpenVmOptionsActionSerializer : GeneratedSerializer<OpenVmOptionsAction> {
    /**
     * Holds six entries; the init block reads indices 3, 2 and 1 and requires each of them to be
     * non-null.
     */
    private val strings: Array<String?> = Array(6) { "" }

    override val descriptor: SerialDescriptor

    init {
        // The element count 2 matches the two addElement calls and the two StringSerializer
        // entries in childSerializers.
        val pluginDescriptor = PluginGeneratedSerialDescriptor(strings[3]!!, this, 2)
        pluginDescriptor.addElement(strings[2]!!, false)
        pluginDescriptor.addElement(strings[1]!!, false)
        descriptor = pluginDescriptor
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: OpenVmOptionsAction) {
        val serialDescriptor = descriptor
        val output = encoder.beginStructure(serialDescriptor)
        OpenVmOptionsAction.write(value, output, serialDescriptor)
        output.endStructure(serialDescriptor)
    }

    override fun deserialize(decoder: Decoder): OpenVmOptionsAction {
        val serialDescriptor = descriptor
        // Bit 1 means element 0 was read and bit 2 means element 1. Int.MAX_VALUE marks a
        // sequential read of both.
        var mask = 0
        var path: String? = null
        var reference: String? = null
        // A null marker makes the index loop run even after a sequential read and end it after
        // element 1. A non-null marker keeps the loop going until the -1 index.
        val marker = AppInfo.marker()
        val composite = decoder.beginStructure(serialDescriptor)
        val sequential = composite.decodeSequentially()
        if (sequential) {
            path = composite.decodeStringElement(serialDescriptor, 0)
            reference = composite.decodeStringElement(serialDescriptor, 1)
            mask = Int.MAX_VALUE
        }
        if (!sequential || marker == null) {
            loop@ while (true) {
                val index = composite.decodeElementIndex(serialDescriptor)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        path = composite.decodeStringElement(serialDescriptor, 0)
                        mask = mask or 1
                        // With a non-null marker, element 0 alone is read before the next index is
                        // requested. With null, the code falls through and reads element 1 next.
                        if (marker != null) continue@loop
                    }
                    // index 1 is read by the statements after this block
                    1 -> {}
                    else -> throw UnknownFieldException(index)
                }
                // Element 1 is read here for index 1, and also straight after index 0 when the
                // marker is null.
                reference = composite.decodeStringElement(serialDescriptor, 1)
                mask = mask or 2
                // For example, with a null marker and a decoder yielding index 0, the loop reads
                // path, then reference, sets mask to 1 or 2 = 3, and stops.
                if (marker == null) break@loop
            }
        }
        composite.endStructure(serialDescriptor)
        // An element the decoder never produced leaves path or reference null.
        return OpenVmOptionsAction(mask, path, reference, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(StringSerializer, StringSerializer)
    }

    // Decodes two blocks of length-prefixed chunks, each with its own key
    private fun decodeStrings(): Array<String?> {
        val result = arrayOfNulls<String>(6)
        var count = 0
        var encoded = ""
        var length = encoded.length
        // The first block uses chunk length 7 and key 117. The second block uses chunk length 7
        // and key 49.
        var chunkLength = 7
        var index = -1
        var key = 117
        var secondBlock = false
        while (true) {
            // Moves past the length character before each chunk; on the first pass it moves index
            // from -1 to 0.
            index++
            result[count++] = decode(key, toChars(encoded.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < length) {
                // The code of the character right after a chunk gives the next chunk's length.
                chunkLength = encoded[index].code
                continue
            }
            if (secondBlock) {
                break
            }
            // Switching blocks restarts index at -1 with the second key, so each block is decoded
            // independently.
            secondBlock = true
            encoded = ""
            length = encoded.length
            chunkLength = 7
            index = -1
            key = 49
        }
        return result
    }

    /**
     * A one-character chunk gets its single character xored with 0x73; other chunks are unchanged.
     */
    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x73).toChar()
        }
        return chars
    }

    /**
     * Each character is xored with key xor the salt for i % 7. At i = 7 the cycle restarts with
     * salt 35.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 35
                1 -> 59
                2 -> 100
                3 -> 85
                4 -> 74
                5 -> 99
                else -> 115
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        // intern() makes equal results share the pooled String instance.
        return String(chars).intern()
    }
}
