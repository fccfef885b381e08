/*
 * Converts UpdateApplicationRequest to and from a structure of two string elements for
 * kotlinx.serialization. The descriptor takes its serial name and element names from the strings
 * table. serialize opens a structure and lets UpdateApplicationRequest.write emit the fields.
 * deserialize reads the fields either in fixed order or by index, records in a bitmask which ones
 * it saw, and passes that mask to the constructor.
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

internal object UpdateApplicationRequestSerializer : GeneratedSerializer<UpdateApplicationRequest> {

    // Packed string table: each segment starts with an entry of the given length, every later entry is prefixed by its length
    private val strings: Array<String> = Array(6) { "" }

    /**
     * Same packed-table walk as in DesktopEntryChannel: segment one starts with a 7-character
     * entry under key 70, segment two with a 17-character entry under key 73.
     */
    private fun decodeStrings(): Array<String> = run {
        val decoded = ArrayList<String>(6)
        for ((packed, firstLength, key) in listOf(Triple("", 7, 70), Triple("", 17, 73))) {
            var length = firstLength
            var index = 0
            while (true) {
                decoded += unmask(key, packed.substring(index, index + length))
                index += length
                if (index >= packed.length) break
                length = packed[index].code
                index++
            }
        }
        decoded.toTypedArray()
    }

    /**
     * Both elements are added as non-optional, and their order fixes indices 0 and 1, which
     * deserialize and childSerializers rely on.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[4], this, 2)
        .apply { addElement(strings[1], false); addElement(strings[5], false) }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    /**
     * Element writing is left to UpdateApplicationRequest.write; endStructure must follow to close
     * the structure on the encoder.
     */
    override fun serialize(encoder: Encoder, value: UpdateApplicationRequest) {
        val composite = encoder.beginStructure(descriptor)
        UpdateApplicationRequest.write(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    /**
     * Bit 0x1 marks name and 0x2 marks version. When the decoder reads sequentially, both are read
     * in order and the mask is set to Int.MAX_VALUE. Otherwise index -1 ends the loop, and any
     * index other than 0 or 1 throws UnknownFieldException. An input with only version gives mask
     * 0x2 and a null name. A repeated index overwrites the earlier value.
     */
    override fun deserialize(decoder: Decoder): UpdateApplicationRequest {
        val composite = decoder.beginStructure(descriptor)
        var name: String? = null
        var version: String? = null
        var bitmask = 0
        var done = false

        if (composite.decodeSequentially()) {
            name = composite.decodeStringElement(descriptor, 0)
            version = composite.decodeStringElement(descriptor, 1)
            bitmask = Int.MAX_VALUE
        } else {
            while (!done) {
                when (val idx = composite.decodeElementIndex(descriptor)) {
                    -1 -> done = true
                    0 -> {
                        name = composite.decodeStringElement(descriptor, 0)
                        bitmask = bitmask or 0x1
                    }
                    1 -> {
                        version = composite.decodeStringElement(descriptor, 1)
                        bitmask = bitmask or 0x2
                    }
                    else -> throw UnknownFieldException(idx)
                }
            }
        }

        composite.endStructure(descriptor)
        return UpdateApplicationRequest(bitmask, name, version, null)
    }

    /**
     * Order matches the descriptor: index 0 and index 1 are both strings.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, StringSerializer)

    /**
     * Same scheme as the other unmask helpers but with its own salts; a one-character input is
     * first XORed with 9. For key 73 at position 0 the mask is 73 xor 17 = 88.
     */
    private fun unmask(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 9).toChar()
        }
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 17
                1 -> 100
                2 -> 91
                3 -> 34
                4 -> 73
                5 -> 41
                else -> 9
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
