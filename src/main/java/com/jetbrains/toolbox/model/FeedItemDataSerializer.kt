/*
 * Converts FeedItemData to and from kotlinx.serialization's structured encoders as a five-element
 * structure. Writing delegates to FeedItemData.write between beginStructure and endStructure.
 * Reading fills local variables plus a bitmask of the fields it saw, then hands both to
 * FeedItemData's secondary constructor, which throws for any absent field. The descriptor is
 * created with five slots and named in init, and childSerializers lists one serializer per slot in
 * the same index order.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object FeedItemDataSerializer : GeneratedSerializer<FeedItemData> {
    private val symbols: Array<String> = Array(9) { "" }

    override fun serialize(encoder: Encoder, value: FeedItemData) {
        // endStructure has to follow the element writes so the format can close the object.
        val output: CompositeEncoder = encoder.beginStructure(descriptor)
        FeedItemData.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): FeedItemData {
        var seen1: Int = 0
        var label: String? = null
        var privateOpen = false
        var url: String? = null
        var summary: String? = null
        var item: ProductInfo? = null
        val input: CompositeDecoder = decoder.beginStructure(descriptor)
        // In sequential mode the format supplies every element in index order. Each element is
        // therefore read once, and seen1 is set to Int.MAX_VALUE, which sets every bit the
        // constructor tests.
        if (input.decodeSequentially()) {
            label = input.decodeStringElement(descriptor, 0)
            privateOpen = input.decodeBooleanElement(descriptor, 1)
            url = input.decodeStringElement(descriptor, 2)
            summary = input.decodeStringElement(descriptor, 3)
            item = input.decodeSerializableElement(descriptor, 4, ProductInfoSerializer)
            seen1 = 2147483647
        } else {
            // Otherwise elements arrive in any order, and each case stores its value and ORs in
            // its bit; reading url and then label gives seen1 = 4 or 1 = 5. A repeated index
            // overwrites the earlier value. A field that never arrives stays null or false, and
            // its bit stays clear.
            label0@ while (true) {
                when (val index: Int = input.decodeElementIndex(descriptor)) {
                    -1 -> break@label0
                    0 -> {
                        label = input.decodeStringElement(descriptor, 0)
                        seen1 = seen1 or 1
                    }
                    1 -> {
                        privateOpen = input.decodeBooleanElement(descriptor, 1)
                        seen1 = seen1 or 2
                    }
                    2 -> {
                        url = input.decodeStringElement(descriptor, 2)
                        seen1 = seen1 or 4
                    }
                    3 -> {
                        summary = input.decodeStringElement(descriptor, 3)
                        seen1 = seen1 or 8
                    }
                    4 -> {
                        // Passes the item read so far as the previous value, so the decoder can
                        // merge a repeated element into it.
                        item = input.decodeSerializableElement(descriptor, 4, ProductInfoSerializer, item)
                        seen1 = seen1 or 16
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // Closes the structure before construction, so a missing field surfaces as
        // MissingFieldException from the constructor, not from the decoder.
        input.endStructure(descriptor)
        return FeedItemData(seen1, label, privateOpen, url, summary, item, null)
    }

    /**
     * Declares five elements. symbols is initialized above this line, so the name is available,
     * and the element names are added in init, which runs after this initializer.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(symbols[2], this, 5)

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    /**
     * Indexed like the descriptor: 0 String, 1 Boolean, 2 and 3 String, 4 ProductInfoSerializer,
     * matching write and deserialize.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer,
        BooleanSerializer,
        StringSerializer,
        StringSerializer,
        ProductInfoSerializer
    )

    // The string table is packed as chunks, each preceded by its length; a second table follows with its own key.
    @Suppress("UNCHECKED_CAST")
    private fun decodeSymbols(): Array<String> {
        val decoded = arrayOfNulls<String>(9)
        var count = 0
        var blob = ""
        var blobLength = blob.length
        var chunkLength = 7
        var offset = -1
        var key = 99
        var lastBlob = false
        while (true) {
            offset++
            decoded[count++] = unscramble(key, prepareChars(blob.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < blobLength) {
                chunkLength = blob[offset].code
                continue
            }
            if (lastBlob) {
                break
            }
            blob = ""
            blobLength = blob.length
            chunkLength = 20
            offset = -1
            key = 32
            lastBlob = true
        }
        return decoded as Array<String>
    }

    private fun prepareChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // A one-character chunk gets an extra XOR with 0x6e; longer chunks are unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6e).toChar()
        }
        return chars
    }

    private fun unscramble(
        key: Int,
        input: CharArray
    ): String {
        for (index in input.indices) {
            // The mask repeats every seven positions and is combined with key; for example, index
            // 7 gives 7 % 7 = 0, so mask 59.
            val mask = when (index % 7) {
                0 -> 59
                1 -> 125
                2 -> 63
                3 -> 18
                4 -> 116
                5 -> 81
                else -> 110
            }
            input[index] = (input[index].code xor (key xor mask)).toChar()
        }
        return String(input).intern()
    }

    init {
        val field = descriptor as PluginGeneratedSerialDescriptor
        // Names elements 0 to 4 in call order; false marks each one as required, which matches the
        // constructor's bit checks.
        field.addElement(symbols[6], false)
        field.addElement(symbols[7], false)
        field.addElement(symbols[5], false)
        field.addElement(symbols[4], false)
        field.addElement(symbols[8], false)
    }
}
