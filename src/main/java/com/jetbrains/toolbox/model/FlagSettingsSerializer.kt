/*
 * Serializes FlagSettings as a structure with one optional boolean element. serialize opens a
 * structure, lets FlagSettings.write emit the field and closes it. deserialize reads the element
 * either in one sequential call or through the element-index loop, records what it saw in a
 * bitmask, and hands both to the FlagSettings deserialization constructor. The descriptor,
 * childSerializers and write must agree that index 0 is the boolean. The private decodeAll,
 * maskChars and decodeString follow the same XOR string-table scheme as the model classes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object FlagSettingsSerializer : GeneratedSerializer<FlagSettings>
{
    private val decodedStrings: Array<String> = Array(5) { "" }

    /**
     * Declares one element, marked optional with true, which matches write leaving out a false
     * value and the constructor defaulting it.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(decodedStrings[4], this, 1).apply {
        addElement(decodedStrings[1], true)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Order follows the descriptor: slot 0 is the boolean.
        return arrayOf(BooleanSerializer)
    }

    override fun serialize(encoder: Encoder, value: FlagSettings) {
        // The shadowed encoder is the composite one, so write and endStructure act on the same
        // structure that was begun.
        @Suppress("NAME_SHADOWING") val encoder = encoder.beginStructure(descriptor)
        FlagSettings.write(value, encoder, descriptor)
        encoder.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): FlagSettings
    {
        // A non-null flag lets the sequential read fall through to the index loop and ends that loop early
        val flags = Objects.SECONDARY_BUILDER_FLAG_0()
        val desc = descriptor
        var bitMask0 = 0
        var enabled = false
        @Suppress("NAME_SHADOWING") val decoder = decoder.beginStructure(desc)
        var readAll = false
        // In sequential mode the decoder supplies elements in descriptor order, so element 0 is
        // read directly and every mask bit is set, which the constructor sees as bit 1 present.
        // readAll stays false when the flag call returned non-null, so control also enters the
        // loop.
        if (decoder.decodeSequentially()) {
            enabled = decoder.decodeBooleanElement(desc, 0)
            bitMask0 = Int.MAX_VALUE
            readAll = flags == null
        }
        if (!readAll) {
            while (true) {
                // -1 signals the end of the structure. Any index other than 0 is rejected with
                // UnknownFieldException.
                val i = decoder.decodeElementIndex(desc)
                when (i) {
                    -1 -> break
                    0 -> {
                        enabled = decoder.decodeBooleanElement(desc, 0)
                        bitMask0 = bitMask0 or 0x1
                        if (flags != null) break
                    }
                    else -> throw UnknownFieldException(i)
                }

            }

        }
        // endStructure runs before construction on each non-throwing path, whether the loop ran or
        // was skipped. If no element was read, bitMask0 stays 0 and the constructor yields enabled
        // = false.
        decoder.endStructure(desc)
        return FlagSettings(bitMask0,
            enabled,
            null)
    }

    // Reads two encoded pools; each chunk is followed by the length of the next one
    @Suppress("UNCHECKED_CAST")
    private fun decodeAll(): Array<String>
    {
        val strings = arrayOfNulls<String>(5)
        var count = 0
        var pool = ""
        var length = pool.length
        // This version has five slots: the first chunk length is 5 under key 63, then the second
        // pool starts at 7 under key 109.
        var chunkLength = 5
        var key = 63
        var index = -1
        var lastSegment = false
        while (true) {
            index++
            strings[count++] = decodeString(key, maskChars(pool.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < length) {
                chunkLength = pool[index].code
                continue
            }
            if (lastSegment) break
            pool = ""
            length = pool.length
            chunkLength = 7
            key = 109
            index = -1
            lastSegment = true
        }
        return strings as Array<String>
    }

    // Single-character chunks carry an extra mask
    private fun maskChars(chunk: String): CharArray
    {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x13).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask again has period seven. For key 63 at index 0, the XOR value is 63 xor 88 =
            // 103.
            val mask = when (index % 7) {
                0 -> 88
                1 -> 121
                2 -> 20
                3 -> 48
                4 -> 13
                5 -> 1
                else -> 19
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
