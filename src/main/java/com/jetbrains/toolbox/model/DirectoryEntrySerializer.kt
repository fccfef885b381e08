/*
 * Serializes DirectoryEntry as a structure with one string element, using a descriptor named from
 * a small string table. serialize hands the writing to DirectoryEntry's write$Self between
 * beginStructure and endStructure. deserialize reads element 0 either sequentially or by index,
 * then passes the value and a bitmask of decoded fields to DirectoryEntry's constructor.
 * decodeStrings fills a table from two length-prefixed blobs whose characters are XOR-masked with
 * a key and a repeating seven-value mask.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object DirectoryEntrySerializer : GeneratedSerializer<DirectoryEntry> {
    // names are kept encrypted and decoded once when the serializer is loaded
    private val strings: Array<String> = Array(5) { "" }

    /**
     * The first unpack returns the next free index, so the second call keeps filling the table
     * after it. The cast to Array<String> relies on every slot having been filled.
     */
    private fun decodeStrings(): Array<String> = arrayOfNulls<String>(5).let { table ->
        val next = unpack("", 'C'.code, 111, table, 0)
        unpack("", 7, 47, table, next)
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    /**
     * The descriptor has one element, index 0, which matches the single StringSerializer returned
     * by childSerializers.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[0], this, 1).apply {
        this.addElement(strings[2], false)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(StringSerializer)
    }

    override fun serialize(encoder: Encoder, value: DirectoryEntry): Unit {
        // The structure is opened and closed here; write$Self writes the fields between the two
        // calls.
        val output = encoder.beginStructure(descriptor)
        DirectoryEntry.`write$Self`(`value`, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun deserialize(decoder: Decoder): DirectoryEntry {
        // seen collects one bit per decoded element; bit 0 stands for the string value.
        var seen: Int = 0
        val flags = FeedItem.flags()
        var readElements: Boolean

        var value: String? = null

        val input = decoder.beginStructure(descriptor)

        // In sequential mode the element is read by position without asking for its index, and
        // seen is set to all bits.
        if (input.decodeSequentially()) {
            value = input.decodeStringElement(descriptor, 0)
            seen = Int.MAX_VALUE
            readElements = flags != null
        } else {
            readElements = true
        }

        // Whether the loop runs after a sequential read, and whether it stops after element 0,
        // both depend on whether FeedItem.flags() returned null.
        while (readElements) {
            val index = input.decodeElementIndex(descriptor)
            when (index) {
                0 -> {
                    value = input.decodeStringElement(descriptor, 0)
                    seen = seen or 1
                    readElements = flags == null
                }
                -1 -> {
                    readElements = false
                }
                else -> {
                    // Any index other than 0 or the end marker -1 fails with
                    // UnknownFieldException.
                    throw UnknownFieldException(index)
                }
            }
        }

        input.endStructure(descriptor)

        // value is still null if element 0 was never read; the constructor receives it together
        // with seen.
        return DirectoryEntry(seen, value, null)
    }

    // splits a blob of length-prefixed chunks and decodes each chunk into the table
    private fun unpack(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        // offset walks the blob while index walks the table; the returned index is the first slot
        // this call did not fill.
        var index = start
        var offset = 0
        var length = firstLength
        while (true) {
            // For example, with firstLength 5 the first chunk is offsets 0 to 4, the character at
            // 5 gives the next length L, and the next chunk runs from 6 to 5+L.
            table[index++] = decode(key, prepare(blob.substring(offset, offset + length)))
            offset += length
            if (offset >= blob.length) {
                return index
            }
            length = blob[offset].code
            // Skips the length character itself.
            offset++
        }
    }

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // A one-character chunk gets an extra XOR with a fixed value before decoding. An empty
        // chunk would fail here.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5f).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 110
                1 -> 47
                2 -> 86
                3 -> 47
                4 -> 92
                5 -> 75
                else -> 95
            }
            // Each character is XORed with key XOR the mask for its position modulo 7, and the
            // result is interned so that equal names share one String.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
