/*
 * Converts State values to and from kotlinx.serialization structures made of eleven indexed
 * elements. Writing hands all field output to State.writeSelf between beginStructure and
 * endStructure. Reading collects each element into a local, records which indices arrived in a bit
 * mask, and passes that mask to the State constructor. The init block first fills a table of names
 * by decoding chunks of text, then builds the descriptor from that table. The descriptor,
 * childSerializers and the decoding branches must all agree on the same index order.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

internal object StateSerializer : GeneratedSerializer<State> {
    /**
     * Filled once in init. The descriptor picks names from it by index, so the order in which
     * chunks are decoded decides which name each element gets.
     */
    private val strings: Array<String>

    /**
     * Copies the text into a fresh array for decode. A one-character string has its only character
     * XORed with 27 first; longer strings pass through unchanged.
     */
    private fun toChars(string: String): CharArray {
        val charArray = string.toCharArray()
        return if (charArray.size < 2) {
            charArray[0] = charArray[0].code.xor(27).toChar()
            charArray as CharArray
        } else {
            charArray as CharArray
        }
    }

    // XORs every character with the key and a mask that depends on its position
    private fun decode(key: Int, chars: CharArray): String {
        // Works in place on the given array, with a mask pattern that repeats every seven
        // positions. For key 116 at index 0, the factor is 116 xor 40 = 92. XOR undoes itself, so
        // running it again with the same key restores the input.
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 40
                1 -> 65
                2 -> 11
                3 -> 81
                4 -> 25
                5 -> 75
                else -> 27
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded names share one String instance.
        return String(chars).intern()
    }

    override fun serialize(encoder: Encoder, value: State) {
        val serialDesc = this.descriptor
        // writeSelf writes into this composite encoder, so endStructure must come only after it
        // returns.
        val output = encoder.beginStructure(serialDesc)
        State.writeSelf(value, output, serialDesc)
        output.endStructure(serialDesc)
    }

    override fun deserialize(decoder: Decoder): State {
        val serialDesc = this.descriptor
        // Bit n is set when element n is read. For example, if only elements 0 and 4 arrive, the
        // mask is 1 or 0x10 = 0x11.
        var seen = 0
        var firstText: String? = null
        var details: Details? = null
        var firstFlag = false
        var secondFlag = false
        var secondText: String? = null
        var fallbackInfo: FallbackInfo? = null
        var thirdText: String? = null
        var entries: List<*>? = null
        var textList: List<String>? = null
        var productInfo: ProductInfo? = null
        var options: Options? = null
        val input = decoder.beginStructure(serialDesc)

        // Cleared when decodeElementIndex reports -1, the end of the structure, which stops the
        // do-while.
        var result = true
        run loop@{
            // Formats that promise every element in index order skip the index loop. Each element
            // is read exactly once, and Int.MAX_VALUE marks every bit as seen.
            if (input.decodeSequentially()) {
                firstText = input.decodeStringElement(serialDesc, 0)
                details = input.decodeSerializableElement(serialDesc, 1, DetailsSerializer)
                firstFlag = input.decodeBooleanElement(serialDesc, 2)
                secondFlag = input.decodeBooleanElement(serialDesc, 3)
                secondText = input.decodeStringElement(serialDesc, 4)
                fallbackInfo = input.decodeNullableSerializableElement(serialDesc, 5, FallbackInfoSerializer)
                thirdText = input.decodeStringElement(serialDesc, 6)
                entries = input.decodeSerializableElement(serialDesc, 7, ArrayListSerializer(DirectoryEntrySerializer))
                textList = input.decodeSerializableElement(serialDesc, 8, ArrayListSerializer(StringSerializer))
                productInfo = input.decodeNullableSerializableElement(serialDesc, 9, ProductInfoSerializer)
                options = input.decodeSerializableElement(serialDesc, 10, OptionsSerializer)
                seen = Int.MAX_VALUE
                return@loop
            }
            do {
                // Any index outside -1 and 0..10 ends decoding with UnknownFieldException.
                val decodeElementIndex = input.decodeElementIndex(serialDesc)
                when (decodeElementIndex) {
                    -1 -> result = false
                    0 -> {
                        firstText = input.decodeStringElement(serialDesc, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        // Passing the earlier value lets a repeated key be merged by the child
                        // serializer instead of read from scratch. Elements 5, 7, 8, 9 and 10 do
                        // the same.
                        details = input.decodeSerializableElement(serialDesc, 1, DetailsSerializer, details)
                        seen = seen or 2
                    }
                    2 -> {
                        firstFlag = input.decodeBooleanElement(serialDesc, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        secondFlag = input.decodeBooleanElement(serialDesc, 3)
                        seen = seen or 8
                    }
                    4 -> {
                        secondText = input.decodeStringElement(serialDesc, 4)
                        seen = seen or 0x10
                    }
                    5 -> {
                        // Elements 5 and 9 use the nullable variant, matching the nullable
                        // serializers listed in childSerializers.
                        fallbackInfo = input.decodeNullableSerializableElement(serialDesc, 5, FallbackInfoSerializer, fallbackInfo)
                        seen = seen or 0x20
                    }
                    6 -> {
                        thirdText = input.decodeStringElement(serialDesc, 6)
                        seen = seen or 0x40
                    }
                    7 -> {
                        entries = input.decodeSerializableElement(serialDesc, 7, ArrayListSerializer(DirectoryEntrySerializer), entries)
                        seen = seen or 0x80
                    }
                    8 -> {
                        textList = input.decodeSerializableElement(serialDesc, 8, ArrayListSerializer(StringSerializer), textList)
                        seen = seen or 0x100
                    }
                    9 -> {
                        productInfo = input.decodeNullableSerializableElement(serialDesc, 9, ProductInfoSerializer, productInfo)
                        seen = seen or 0x200
                    }
                    10 -> {
                        options = input.decodeSerializableElement(serialDesc, 10, OptionsSerializer, options)
                        seen = seen or 0x400
                    }
                    else -> throw UnknownFieldException(decodeElementIndex)
                }
            } while (result)
        }
        // Closes the composite decoder opened above, on both the sequential and the indexed paths.
        input.endStructure(serialDesc)
        // Elements that never arrived are still null or false here, and the mask travels with them
        // so their absence stays visible.
        return State(seen, firstText, details, firstFlag, secondFlag, secondText, fallbackInfo, thirdText, entries, textList, productInfo, options, null)
    }

    /**
     * The order must match the descriptor indices 0..10. Entries 5 and 9 are wrapped as nullable.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer,
            DetailsSerializer,
            BooleanSerializer,
            BooleanSerializer,
            StringSerializer,
            FallbackInfoSerializer.nullable,
            StringSerializer,
            ArrayListSerializer(DirectoryEntrySerializer),
            ArrayListSerializer(StringSerializer),
            ProductInfoSerializer.nullable,
            OptionsSerializer
        )
    }

    /**
     * Returns the interface default unchanged.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    /**
     * Assigned at the end of init, after the name table exists.
     */
    override val descriptor: SerialDescriptor

    init {
        // Two blocks of chunks, each decoded with its own key; chunk lengths after the first are read from the block
        val decoded = Array(15) { "" }
        // Position starts at -1 so the increment at the top of the loop lands on 0. The first
        // block's first chunk is 7 characters long, and the second block's first chunk is 11.
        // After each chunk, the character just past it gives the next chunk's length, and the next
        // increment skips over that length character. A first chunk covers positions 0..6,
        // position becomes 7, block[7] gives the length, and reading resumes at 8. An empty block
        // ends the loop at once, leaving the table as initialised.
        var count = 0
        var block = ""
        var blockLength = "".length
        var chunkLength = 7
        var position = -1
        var key = 116
        var lastBlock = false
        while (true) {
            position++
            if (block.isEmpty()) break
            decoded[count++] = decode(key, toChars(block.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < blockLength) {
                chunkLength = block[position].code
                continue
            }
            // The first block switches the state to the second block with key 93. Finishing the
            // second block ends the loop.
            if (lastBlock) {
                break
            }
            block = ""
            blockLength = "".length
            chunkLength = 11
            position = -1
            key = 93
            lastBlock = true
        }
        strings = decoded

        // The element count of 11 must equal the number of addElement calls. The call order fixes
        // indices 0..10, with element 0 named by strings[5], element 1 by strings[1], and so on.
        // Only elements 2, 3 and 8 are marked optional.
        val serialDescriptor = PluginGeneratedSerialDescriptor(strings[14], this, 11)
        serialDescriptor.addElement(strings[5], false)
        serialDescriptor.addElement(strings[1], false)
        serialDescriptor.addElement(strings[13], true)
        serialDescriptor.addElement(strings[6], true)
        serialDescriptor.addElement(strings[11], false)
        serialDescriptor.addElement(strings[8], false)
        serialDescriptor.addElement(strings[4], false)
        serialDescriptor.addElement(strings[10], false)
        serialDescriptor.addElement(strings[2], true)
        serialDescriptor.addElement(strings[3], false)
        serialDescriptor.addElement(strings[0], false)
        descriptor = serialDescriptor
    }
}
