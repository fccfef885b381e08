/*
 * Serializes the Theme enum by ordinal. Encoding writes value.ordinal, and decoding indexes
 * Theme.values() with the decoded number. The descriptor is an enum descriptor with two slots
 * whose names are added in init, so ordinals 0 and 1 correspond to the first and second names
 * added.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object ThemeSerializer : GeneratedSerializer<Theme> {
    private val symbols: Array<String> = Array(6) { "" }

    override fun serialize(encoder: Encoder, value: Theme) {
        // The ordinal is the constant's declaration position, so reordering Theme's constants
        // changes which value existing data decodes to.
        encoder.encodeEnum(descriptor, value.ordinal)
    }

    override fun deserialize(decoder: Decoder): Theme {
        // decodeEnum returns an element index of the descriptor, which is used directly as the
        // ordinal.
        return Theme.values()[decoder.decodeEnum(descriptor)]
    }

    /**
     * An enum value has no child elements, so the list is empty.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf()

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    // The string table is packed as chunks, each preceded by its length; a second table follows with its own key.
    @Suppress("UNCHECKED_CAST")
    private fun decodeSymbols(): Array<String> {
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        var blob = ""
        var blobLength = blob.length
        var chunkLength = 5
        var offset = -1
        var key = 48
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
            chunkLength = 4
            offset = -1
            key = 70
            lastBlob = true
        }
        return decoded as Array<String>
    }

    private fun prepareChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // A one-character chunk gets an extra XOR with 0x16 before unscramble.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x16).toChar()
        }
        return chars
    }

    private fun unscramble(
        key: Int,
        input: CharArray
    ): String {
        for (index in input.indices) {
            // The mask repeats every seven positions and is combined with key; for example, index
            // 8 gives 8 % 7 = 1, so mask 8.
            val mask = when (index % 7) {
                0 -> 101
                1 -> 8
                2 -> 106
                3 -> 80
                4 -> 38
                5 -> 5
                else -> 22
            }
            input[index] = (input[index].code xor (key xor mask)).toChar()
        }
        return String(input).intern()
    }

    /**
     * Declared after symbols, so its name is already set when it is created; init runs after this
     * initializer.
     */
    override val descriptor: SerialDescriptor = EnumDescriptor(symbols[1], 2)

    init {
        (descriptor as PluginGeneratedSerialDescriptor).addElement(symbols[0], false)
        descriptor.addElement(symbols[4], false)
    }
}
