/*
 * Encodes and decodes TokenData as a structure with one required string element. serialize opens
 * the structure, lets TokenData.write emit the element and closes it. deserialize reads the
 * element either sequentially or through an index loop, records each element it receives in a bit
 * mask, and hands the mask and the value to TokenData's three-argument constructor.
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
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object TokenSerializer : GeneratedSerializer<TokenData> {
    private val strings: Array<String> = Array(5) { "" }

    /**
     * The descriptor's name and element name come from the strings table, so strings must be
     * declared above this line: object properties initialize in declaration order. The false
     * argument to addElement marks the element as required.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[4], this, 1).apply {
        addElement(strings[0], false)
    }

    /**
     * Must match the descriptor, with one StringSerializer for element 0.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer)

    override fun serialize(encoder: Encoder, value: TokenData) {
        // TokenData.write must go to the CompositeEncoder returned here, between beginStructure
        // and endStructure.
        val output = encoder.beginStructure(descriptor)
        TokenData.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): TokenData {
        // Bit i is set when element i is decoded. For example, reading element 0 turns 0 into 1.
        var bitMask1 = 0

        var prop0: String? = null

        // Selects how the decoding loop below proceeds
        val secondary = FlowMarker.value()
        val rData = decoder.beginStructure(descriptor)
        run decoding@{
            if (rData.decodeSequentially()) {
                prop0 = rData.decodeStringElement(this.descriptor, 0)
                // Sequential mode reads elements in order without indices, so every bit is marked
                // as seen. With a non-null marker, the index loop is then skipped.
                bitMask1 = Int.MAX_VALUE
                if (secondary != null) {
                    return@decoding
                }
            }
            loop@ while (true) {
                // An index of -1 means no elements remain. Index 0 is the only known index, and
                // any other index throws UnknownFieldException.
                val idx = rData.decodeElementIndex(descriptor)
                when (idx) {
                    -1 -> break@loop
                    0 -> {
                        prop0 = rData.decodeStringElement(this.descriptor, 0)
                        bitMask1 = bitMask1 or 1
                    }
                    else -> throw UnknownFieldException(idx)
                }
                // With a null marker, the loop stops after one pass.
                if (secondary == null) {
                    break@loop
                }
            }
        }
        // Runs on every path that does not throw, including the early return from the decoding
        // block.
        rData.endStructure(descriptor)
        // Passes the mask, the possibly null value and a null marker argument to TokenData.
        return TokenData(bitMask1, prop0, null)
    }

    /**
     * Keeps the GeneratedSerializer default.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    // Decodes the string table from two blocks of length-prefixed chunks
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(5)
        var count = 0
        var data = ""
        var dataLength = "".length
        var chunkLength = 11
        var position = -1
        var key = 32
        var lastBlock = false
        while (true) {
            position++
            decoded[count++] = decode(key, toChars(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < dataLength) {
                chunkLength = data[position].code
                continue
            }
            if (lastBlock) {
                break
            }
            data = ""
            dataLength = "".length
            chunkLength = 5
            position = -1
            key = 115
            lastBlock = true
        }
        return decoded as Array<String>
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x16).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 91
                1 -> 74
                2 -> 91
                3 -> 96
                4 -> 125
                5 -> 41
                else -> 22
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
