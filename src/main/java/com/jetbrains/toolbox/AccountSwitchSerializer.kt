/*
 * Serializes AccountSwitch with kotlinx.serialization as a structure with one string element at
 * index 0. The name table is filled by its field initializer, and the init block builds the
 * descriptor from it, so the field must stay declared above init. serialize passes the element
 * writing to AccountSwitch.write inside a structure. deserialize reads the element, tracks its
 * presence in a mask, and passes that mask to the constructor. The private decoder functions
 * unpack length-prefixed chunks of two packed texts into a five-slot array.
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
object AccountSwitchSerializer : GeneratedSerializer<AccountSwitch> {
    /**
     * Slot 1 names the structure and slot 2 its only element.
     */
    private val strings: Array<String?> = Array(5) { "" }

    override val descriptor: SerialDescriptor

    init {
        // The element count of 1 must match the single addElement call and childSerializers.
        val pluginDescriptor = PluginGeneratedSerialDescriptor(strings[1]!!, this, 1)
        pluginDescriptor.addElement(strings[2]!!, false)
        descriptor = pluginDescriptor
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: AccountSwitch) {
        val serialDescriptor = descriptor
        val output = encoder.beginStructure(serialDescriptor)
        AccountSwitch.write(value, output, serialDescriptor)
        output.endStructure(serialDescriptor)
    }

    override fun deserialize(decoder: Decoder): AccountSwitch {
        // A null marker changes how the element loop below ends.
        val marker = AppInfo.marker()
        val serialDescriptor = descriptor
        var mask = 0
        var value: String? = null
        val composite = decoder.beginStructure(serialDescriptor)
        val sequential = composite.decodeSequentially()
        if (sequential) {
            value = composite.decodeStringElement(serialDescriptor, 0)
            // All bits set marks the one element as present.
            mask = Int.MAX_VALUE
        }
        // The loop runs when the format is not sequential, and also after a sequential read when
        // marker is null.
        if (!sequential || marker == null) {
            loop@ while (true) {
                val index = composite.decodeElementIndex(serialDescriptor)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        value = composite.decodeStringElement(serialDescriptor, 0)
                        mask = mask or 1
                        // With a null marker the loop stops after one element without waiting for
                        // the end index.
                        if (marker == null) break@loop
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        composite.endStructure(serialDescriptor)
        // The mask tells the constructor whether the element was read; the null fills its last
        // parameter.
        return AccountSwitch(mask, value, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(StringSerializer)
    }

    // Decodes two blocks of length-prefixed chunks, each with its own key
    private fun decodeStrings(): Array<String?> {
        // Five slots, filled in chunk order across both blocks.
        val result = arrayOfNulls<String>(5)
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 7
        // Starts at -1 so the increment at the top of the loop lands on 0; later, that same
        // increment steps past each length char.
        var index = -1
        var key = 105
        var secondBlock = false
        while (true) {
            index++
            result[count++] = decode(key, toChars(encoded.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < length) {
                chunkLength = encoded[index].code
                continue
            }
            if (secondBlock) {
                break
            }
            // The second block restarts its offset and first chunk length and uses key 89 instead
            // of 105.
            secondBlock = true
            encoded = ""
            length = encoded.length
            chunkLength = 7
            index = -1
            key = 89
        }
        return result
    }

    /**
     * A one-char chunk gets an extra XOR with a fixed value; longer chunks are returned as their
     * chars.
     */
    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x76).toChar()
        }
        return chars
    }

    /**
     * XORs each char with key combined with a salt picked by i % 7, so index 9 uses the salt for
     * 2.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 20
                1 -> 70
                2 -> 8
                3 -> 101
                4 -> 41
                5 -> 26
                else -> 118
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
