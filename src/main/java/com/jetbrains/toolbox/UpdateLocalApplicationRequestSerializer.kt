/*
 * Converts UpdateLocalApplicationRequest to and from a structure of two string elements for
 * kotlinx.serialization. The serial name and element names come from the strings table at indices
 * 0, 1 and 3. serialize opens a structure and lets UpdateLocalApplicationRequest.write emit the
 * fields. deserialize reads fields in fixed order or by index, tracking in bits which ones
 * appeared, and hands that mask to the constructor.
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

internal object UpdateLocalApplicationRequestSerializer : GeneratedSerializer<UpdateLocalApplicationRequest> {
    // Packed string table: each segment starts with an entry of the given length, every later entry is prefixed by its length
    private val strings: Array<String> = Array(6) { "" }

    /**
     * Segment one starts with a 22-character entry unmasked with key 32, segment two with a
     * 7-character entry under key 8. Each later entry's length is taken from the code of the
     * character preceding it.
     */
    private fun decodeStrings(): Array<String> = run {
        val decoded = ArrayList<String>(6)
        for ((packed, firstLength, key) in listOf(Triple("", 22, 32), Triple("", 7, 8))) {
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
     * Two non-optional elements whose order defines indices 0 and 1, used by deserialize and
     * childSerializers.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[0], this, 2)
        .apply { addElement(strings[1], false); addElement(strings[3], false) }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    /**
     * Field output is delegated to UpdateLocalApplicationRequest.write between beginStructure and
     * endStructure.
     */
    override fun serialize(encoder: Encoder, value: UpdateLocalApplicationRequest) {
        val composite = encoder.beginStructure(descriptor)
        UpdateLocalApplicationRequest.write(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    /**
     * In sequential mode both strings are read in order and bits becomes Int.MAX_VALUE. Otherwise
     * each index is handled as it arrives: 0 sets bit 0x1, 1 sets 0x2, -1 ends the loop, and
     * anything else throws UnknownFieldException. Input carrying only index 0 yields bits 0x1 and
     * a null update. A repeated index keeps the last value.
     */
    override fun deserialize(decoder: Decoder): UpdateLocalApplicationRequest {
        val composite = decoder.beginStructure(descriptor)
        var local: String? = null
        var update: String? = null
        var bits = 0
        var finished = false

        if (composite.decodeSequentially()) {
            local = composite.decodeStringElement(descriptor, 0)
            update = composite.decodeStringElement(descriptor, 1)
            bits = Int.MAX_VALUE
        } else {
            while (!finished) {
                when (val index = composite.decodeElementIndex(descriptor)) {
                    -1 -> finished = true
                    0 -> {
                        local = composite.decodeStringElement(descriptor, 0)
                        bits = bits or 0x1
                    }
                    1 -> {
                        update = composite.decodeStringElement(descriptor, 1)
                        bits = bits or 0x2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        composite.endStructure(descriptor)
        return UpdateLocalApplicationRequest(bits, local, update, null)
    }

    /**
     * Both element serializers are StringSerializer, listed in index order.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, StringSerializer)

    /**
     * A one-character input is first XORed with 0x20. Then each position uses key xor a salt
     * cycling every seven characters. For key 8 at position 1 the salt is 116, giving mask 124;
     * for key 32 at position 0 the mask is 32 xor 82 = 114.
     */
    private fun unmask(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x20).toChar()
        }
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 82
                1 -> 116
                2 -> 79
                3 -> 48
                4 -> 46
                5 -> 40
                else -> 32
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
