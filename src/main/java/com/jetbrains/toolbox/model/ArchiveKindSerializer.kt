/*
 * Converts the ArchiveKind enum to and from its ordinal through an enum descriptor of eight named
 * elements. The element names come from a string table built when the object is initialized.
 * Packed text is split into length-prefixed chunks, and each chunk's characters are XOR-masked
 * with a key and a repeating seven-value mask, then interned. serialize and deserialize depend on
 * the descriptor's element order matching the enum's declaration order.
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

// сериализатор для ArchiveKind
object ArchiveKindSerializer : GeneratedSerializer<ArchiveKind > {
    /**
     * Built in init with eight elements, so the encoder sees indices 0 to 7.
     */
    override val descriptor: SerialDescriptor
    private val strings: Array<String>

    init {
        val table = ArrayList<String>(12)
        unpack("", 3, 4, table)
        unpack("", 6, 122, table)
        strings = Array(12) { "" }

        // The element at position n stands for the constant with ordinal n: serialize writes
        // ordinal 2 as index 2, and deserialize maps index 2 back to values()[2].
        descriptor = EnumDescriptor(strings[3], 8).apply {
            addElement(strings[5], false)
            addElement(strings[0], false)
            addElement(strings[8], false)
            addElement(strings[7], false)
            addElement(strings[10], false)
            addElement(strings[1], false)
            addElement(strings[4], false)
            addElement(strings[2], false)
        }
    }

    override fun serialize(encoder: Encoder, value: ArchiveKind) {
        return encoder.encodeEnum(descriptor, value.ordinal)
    }

    override fun deserialize(decoder: Decoder): ArchiveKind {
        // An index outside the enum's range throws ArrayIndexOutOfBoundsException.
        return ArchiveKind.values()[decoder.decodeEnum(descriptor)]
    }

    /**
     * An enum has no child elements to serialize, so the array is empty.
     */
    override fun childSerializers(): Array<KSerializer<*>> = emptyArray()

    // упакованная строка: первая часть длиной firstLength, перед каждой следующей стоит символ с её длиной
    private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var length = firstLength
        // index starts at -1 because the loop increments it first; after each chunk it lands on
        // the length character, which the next increment skips. For example, with firstLength 3
        // the first chunk is 0 to 2, the character at 3 gives the next length L, and the next
        // chunk runs from 4 to 3+L.
        var index = -1
        while (true) {
            index++
            if (packed.isEmpty()) return
            // Chunks are appended in the order they appear, so table positions follow chunk order.
            out.add(decode(key, prepare(packed.substring(index, index + length))))
            index += length
            if (index >= packed.length) {
                break
            }
            // The length is the character's code, so one length character can describe a chunk of
            // up to 65535 characters.
            length = packed[index].code
        }
    }

    private fun prepare(part: String): CharArray {
        val chars = part.toCharArray()
        // A one-character chunk gets an extra XOR with a fixed value before decoding; longer
        // chunks pass through unchanged. An empty chunk would fail on chars[0].
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3f).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 27
                1 -> 70
                2 -> 120
                3 -> 50
                4 -> 38
                5 -> 117
                else -> 63
            }
            // Each character is XORed with key XOR the mask for its position modulo 7, so
            // positions 0 and 7 use the same mask.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern returns the JVM's shared instance for equal text.
        return String(chars).intern()
    }
}
