/*
 * Serializes PrivacyPolicy as a structure of two boolean elements. serialize lets
 * PrivacyPolicy.write emit the elements between beginStructure and endStructure. deserialize reads
 * the booleans, keeps a presence mask and builds the value. The init block assembles the
 * descriptor from the strings table, which is initialized first because it is declared above.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object PrivacyPolicySerializer : GeneratedSerializer<PrivacyPolicy> {
    /**
     * Holds six entries; the init block reads indices 0, 2 and 5, and the !! requires each to be
     * non-null.
     */
    private val strings: Array<String?> = Array(6) { "" }

    override val descriptor: SerialDescriptor

    init {
        // The element count 2 matches the two addElement calls and the two BooleanSerializer
        // entries in childSerializers.
        val pluginDescriptor = PluginGeneratedSerialDescriptor(strings[0]!!, this, 2)
        pluginDescriptor.addElement(strings[2]!!, false)
        pluginDescriptor.addElement(strings[5]!!, false)
        descriptor = pluginDescriptor
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: PrivacyPolicy) {
        val serialDescriptor = descriptor
        val output = encoder.beginStructure(serialDescriptor)
        PrivacyPolicy.write(value, output, serialDescriptor)
        output.endStructure(serialDescriptor)
    }

    override fun deserialize(decoder: Decoder): PrivacyPolicy {
        // A null marker makes the index loop run even after a sequential read and end it after
        // element 1. A non-null marker keeps asking for indices until -1.
        val marker = AppInfo.marker()
        val serialDescriptor = descriptor
        var mask = 0
        // Both booleans start false, so a missing element stays false. Only the mask tells a
        // missing element apart from a decoded false.
        var versionRequired = false
        var rejectButtonNeeded = false
        val composite = decoder.beginStructure(serialDescriptor)
        val sequential = composite.decodeSequentially()
        if (sequential) {
            versionRequired = composite.decodeBooleanElement(serialDescriptor, 0)
            rejectButtonNeeded = composite.decodeBooleanElement(serialDescriptor, 1)
            mask = Int.MAX_VALUE
        }
        if (!sequential || marker == null) {
            loop@ while (true) {
                val index = composite.decodeElementIndex(serialDescriptor)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        versionRequired = composite.decodeBooleanElement(serialDescriptor, 0)
                        mask = mask or 1
                        // With a non-null marker, element 0 alone is read before the next index.
                        // With null, the code falls through to element 1.
                        if (marker != null) continue@loop
                    }
                    // index 1 is read by the statements after this block
                    1 -> {}
                    else -> throw UnknownFieldException(index)
                }
                // Element 1 is read here for index 1, and also straight after index 0 when the
                // marker is null.
                rejectButtonNeeded = composite.decodeBooleanElement(serialDescriptor, 1)
                mask = mask or 2
                // For example, with a null marker and index 0 from the decoder, both booleans are
                // read in one pass, mask becomes 1 or 2 = 3, and the loop ends.
                if (marker == null) break@loop
            }
        }
        composite.endStructure(serialDescriptor)
        // The mask goes first so the constructor receives which booleans were actually decoded.
        return PrivacyPolicy(mask, versionRequired, rejectButtonNeeded, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(BooleanSerializer, BooleanSerializer)
    }

    // Decodes two blocks of length-prefixed chunks, each with its own key
    private fun decodeStrings(): Array<String?> {
        val result = arrayOfNulls<String>(6)
        var count = 0
        var encoded = ""
        var length = encoded.length
        // The first block uses chunk length 23 and key 78. The second block uses chunk length 7
        // and key 99.
        var chunkLength = 23
        var index = -1
        var key = 78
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
            // Switching blocks restarts index at -1 with the second key; the loop ends when the
            // second block runs out.
            secondBlock = true
            encoded = ""
            length = encoded.length
            chunkLength = 7
            index = -1
            key = 99
        }
        return result
    }

    /**
     * Only a one-character chunk is xored with 4 on its single character.
     */
    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 4).toChar()
        }
        return chars
    }

    /**
     * For example, i = 11 gives 11 % 7 = 4, salt 40, so the character is xored with key xor 40.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 54
                1 -> 60
                2 -> 40
                3 -> 69
                4 -> 40
                5 -> 103
                else -> 4
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        // intern() lets equal results share the pooled instance.
        return String(chars).intern()
    }
}
