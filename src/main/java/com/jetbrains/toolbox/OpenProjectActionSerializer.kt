/*
 * Serializes OpenProjectAction as a two-element structure: a string at index 0 and a JsonObject at
 * index 1. serialize hands the element writing to OpenProjectAction.write. deserialize collects
 * both elements and a presence mask and passes them to the constructor. The strings table is
 * declared before descriptor, so it is initialized before the descriptor reads its names from it.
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object OpenProjectActionSerializer : GeneratedSerializer<OpenProjectAction> {
    private val strings: Array<String> = Array(6) { "" }

    /**
     * Takes the serial name from strings[2], the name of element 0 from strings[5] and the name of
     * element 1 from strings[3]. The count 2 must equal the number of addElement calls and the
     * number of childSerializers entries.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[2], this, 2).apply {
        addElement(strings[5], false)
        addElement(strings[3], false)
    }

    /**
     * The order matches the descriptor's elements: StringSerializer for index 0 and
     * JsonObjectSerializer for index 1.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, JsonObjectSerializer)

    override fun serialize(encoder: Encoder, value: OpenProjectAction) {
        val output = encoder.beginStructure(descriptor)
        OpenProjectAction.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): OpenProjectAction {
        // Bit 1 marks element 0 and bit 2 marks element 1. A sequential read sets every bit at
        // once with Int.MAX_VALUE.
        var bitMask1 = 0

        var prop0: String? = null
        var prop1: JsonObject? = null

        // Selects how the decoding loop below proceeds
        val secondary = FlowMarker.value()
        val rData = decoder.beginStructure(descriptor)
        // The labelled run block lets return@decoding skip the index loop while still reaching
        // endStructure below.
        run decoding@{
            if (rData.decodeSequentially()) {
                prop0 = rData.decodeStringElement(this.descriptor, 0)
                prop1 = rData.decodeSerializableElement(this.descriptor, 1, JsonObjectSerializer)
                bitMask1 = Int.MAX_VALUE
                if (secondary != null) {
                    return@decoding
                }
            }
            // This loop is reached when the decoder is not sequential, or after a sequential read
            // when secondary is null.
            loop@ while (true) {
                val idx = rData.decodeElementIndex(descriptor)
                when (idx) {
                    -1 -> break@loop
                    0 -> {
                        prop0 = rData.decodeStringElement(this.descriptor, 0)
                        bitMask1 = bitMask1 or 1
                        // With a non-null secondary, reading element 0 goes back for the next
                        // index. With null, the code falls through and reads element 1 as well.
                        if (secondary != null) {
                            continue@loop
                        }
                    }
                    // Index 1 has no body of its own and drops through to the shared read of
                    // element 1 below.
                    1 -> {}
                    else -> throw UnknownFieldException(idx)
                }
                // The current prop1 is passed as the previous value, so a repeated element 1 is
                // decoded with the earlier object given to the serializer.
                prop1 = rData.decodeSerializableElement(this.descriptor, 1, JsonObjectSerializer, prop1)
                bitMask1 = bitMask1 or 2
                // With a null secondary the loop ends after element 1 without waiting for the -1
                // index.
                if (secondary == null) {
                    break@loop
                }
            }
        }
        rData.endStructure(descriptor)
        // An element never seen stays null, and the mask passed first records which ones were
        // read.
        return OpenProjectAction(bitMask1, prop0, prop1, null)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    // Decodes the string table from two blocks of length-prefixed chunks
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        var data = ""
        var dataLength = "".length
        // The first block uses chunk length 5 and key 123. The second block restarts with length 7
        // and key 48.
        var chunkLength = 5
        var position = -1
        var key = 123
        var lastBlock = false
        while (true) {
            position++
            decoded[count++] = decode(key, toChars(data.substring(position, position + chunkLength)))
            position += chunkLength
            // The character after a chunk holds the next chunk's length as its code. That chunk
            // starts just after the character because position is incremented at the top of the
            // loop.
            if (position < dataLength) {
                chunkLength = data[position].code
                continue
            }
            if (lastBlock) {
                break
            }
            data = ""
            dataLength = "".length
            chunkLength = 7
            position = -1
            key = 48
            lastBlock = true
        }
        // The unchecked cast relies on the loop having filled all six slots.
        return decoded as Array<String>
    }

    /**
     * Only a one-character chunk has its character xored with 0x4b; longer chunks are returned as
     * they are.
     */
    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4b).toChar()
        }
        return chars
    }

    /**
     * Position index uses the seven-entry cycle. For example, index 10 gives 10 % 7 = 3, salt 49,
     * so the character is xored with key xor 49.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 36
                1 -> 126
                2 -> 114
                3 -> 49
                4 -> 64
                5 -> 52
                else -> 75
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
