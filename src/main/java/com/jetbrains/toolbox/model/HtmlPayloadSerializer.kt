/*
 * Converts HtmlPayload to and from any kotlinx.serialization format as a two-element structure:
 * element 0 is a nullable string and element 1 a nullable KeyValuePair3. serialize opens the
 * structure, hands element writing to HtmlPayload.writeSelf, and closes it. deserialize either
 * reads the elements in fixed order or reads them by index until the decoder reports the end, then
 * builds the object. Both elements are flagged optional, so absent fields stay null. Descriptor
 * names come from the strings table, and a private routine beside it decodes packed XOR blocks
 * into an array of the same size.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

internal object HtmlPayloadSerializer : GeneratedSerializer<HtmlPayload> {
    /**
     * Must be declared before descriptor, because object initializers run in declaration order and
     * descriptor reads slots 4, 1 and 5; moved below, the array would still be null at that point.
     */
    private val strings: Array<String> = Array(6) { "" }

    /**
     * The element count of 2 must match both the addElement calls and childSerializers.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[4], this, 2).apply {
        // true marks the element optional, so formats may omit it and writeSelf can consult
        // shouldEncodeElementDefault.
        addElement(strings[1], true)
        addElement(strings[5], true)
    }

    /**
     * The order must follow element indices 0 and 1; the nullable wrappers let formats accept
     * explicit nulls.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
            StringSerializer.nullable,
            KeyValuePairSerializer.nullable
        )

    override fun serialize(encoder: Encoder, obj: HtmlPayload) {
        val output = encoder.beginStructure(descriptor)
        // writeSelf must run between beginStructure and endStructure, or the elements fall outside
        // the structure.
        HtmlPayload.writeSelf(obj, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): HtmlPayload {
        var html: String? = null
        var config: KeyValuePair3? = null
        val input: CompositeDecoder = decoder.beginStructure(descriptor)
        // True only when the format promises every element in declared order, so each is decoded
        // once without looking up an index.
        if (input.decodeSequentially()) {
            html = input.decodeNullableSerializableElement(descriptor, 0, StringSerializer)
            config = input.decodeNullableSerializableElement(descriptor, 1, KeyValuePairSerializer)
        } else {
            loop@ while (true) {
                // -1 is CompositeDecoder.DECODE_DONE, which ends the loop.
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        // Passing the current value as the previous one lets a repeated key be
                        // merged or overwritten, so the last occurrence wins.
                        html = input.decodeNullableSerializableElement(descriptor, 0, StringSerializer, html)
                    }

                    1 -> {
                        config = input.decodeNullableSerializableElement(descriptor, 1, KeyValuePairSerializer, config)
                    }

                    else -> {
                        // An index outside 0 and 1 fails the whole decode instead of being
                        // skipped.
                        throw UnknownFieldException(index)
                    }
                }
            }
        }

        // Must follow the loop so the decoder consumes the end of the structure before the object
        // is built.
        input.endStructure(descriptor)
        return HtmlPayload(html, config)
    }

    // Strings are XOR-encoded and packed as length-prefixed segments in two blocks.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(6)
        // The second unpack continues at count; the cast assumes exactly six segments in total.
        val count = unpack("", 7, 26, decoded, 0)
        unpack("", 26, 18, decoded, count)
        return decoded as Array<String>
    }

    /**
     * Reads segments from a block: the first length is given, and each later length is the code of
     * the char before that segment.
     */
    private fun unpack(block: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var index = 0
        while (true) {
            target[count++] = decode(key, prepare(block.substring(index, index + length)))
            index += length
            if (index >= block.length) {
                return count
            }
            length = block[index].code
            index++
        }
    }

    private fun prepare(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            // A one-char segment gets an extra XOR before the positional pass.
            chars[0] = (chars[0].code xor 5).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Each char is XORed with key xor a mask that cycles every seven positions, and the
            // result is interned.
            val mask = when (i % 7) {
                0 -> 79
                1 -> 84
                2 -> 18
                3 -> 11
                4 -> 53
                5 -> 123
                else -> 5
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
