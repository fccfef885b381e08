/*
 * Hand-written serializer for ItemFileSetting over a twelve-element descriptor. Element names come
 * from the strings table, which the initializer sets up before building the descriptor; the first
 * four elements are required and the other eight are optional. Encoding delegates to
 * ItemFileSetting.write. Decoding collects each element into a local, marks it in a bit mask and
 * hands everything to ItemFileSetting's deserialization constructor, which enforces the required
 * fields. childSerializers lists the element serializers in index order.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer
import com.jetbrains.toolbox.NameValueSerializer
import com.jetbrains.toolbox.settings.ApplicationSettings
import com.jetbrains.toolbox.settings.ApplicationSettingsSerializer

// сериализатор для ItemFileSetting
object ItemFileSettingSerializer : GeneratedSerializer<ItemFileSetting > {

    /**
     * Set in init, after the name table it reads is ready.
     */
    override val descriptor: SerialDescriptor
    private val strings: Array<String>

    init {
        val table = ArrayList<String>(16)
        // Each call appends the pieces of one packed string to table, using the given first chunk
        // length and key; an empty packed string adds nothing.
        unpack("", 5, 60, table)
        unpack("", 12, 39, table)
        strings = Array(16) { "" }

        // Names are taken from the table in a fixed, non-sequential order: index 0 uses
        // strings[11], index 1 uses strings[9], and so on. Changing any entry renames an element
        // in the encoded form.
        descriptor = PluginGeneratedSerialDescriptor(strings[1], ItemFileSettingSerializer, 12).apply {
            // false marks a required element, so os, archive kind, url and size cannot be left
            // out.
            addElement(strings[11], false)
            addElement(strings[9], false)
            addElement(strings[4], false)
            addElement(strings[15], false)
            // From here on, true marks elements 4-11 as optional; when absent they decode to their
            // defaults.
            addElement(strings[10], true)
            addElement(strings[6], true)
            addElement(strings[13], true)
            addElement(strings[8], true)
            addElement(strings[3], true)
            addElement(strings[2], true)
            addElement(strings[14], true)
            addElement(strings[5], true)
        }
    }

    override fun serialize(encoder: Encoder, value: ItemFileSetting ) {
        // write must run between beginStructure and endStructure on the same descriptor.
        val composite: CompositeEncoder = encoder.beginStructure(descriptor)
        ItemFileSetting.write(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ItemFileSetting {
        var bitMask0: Int = 0

        // Each local starts at the value used for an absent element: null for objects, and 0, 0L
        // or false for primitives.
        var os: OperatingSystem? = null
        var archiveKind: ArchiveKind?  = null
        var url: String?       = null
        var size: Long          = 0L
        var settings: ApplicationSettings? = null
        var values: List<*>?      = null
        var number: Int           = 0
        var path: String?       = null
        var arguments: List<*>?      = null
        var data: JsonObject?  = null
        var flag: Boolean      = false
        var extra: JsonObject?  = null


        var composite = decoder.beginStructure(descriptor)
        // Sequential mode reads all twelve elements in index order and sets the mask to
        // Integer.MAX_VALUE, which marks every element as seen.
        if (composite.decodeSequentially()) {
            os  = composite.decodeSerializableElement(descriptor, 0, OperatingSystemSerializer)
            archiveKind  = composite.decodeSerializableElement(descriptor, 1, ArchiveKindSerializer)
            url  = composite.decodeStringElement(descriptor, 2)
            size  = composite.decodeLongElement(descriptor, 3)
            settings  = composite.decodeNullableSerializableElement(descriptor, 4, ApplicationSettingsSerializer)
            values  = composite.decodeSerializableElement(descriptor, 5, ArrayListSerializer(NameValueSerializer))
            number  = composite.decodeIntElement(descriptor, 6)
            path  = composite.decodeStringElement(descriptor, 7)
            arguments  = composite.decodeSerializableElement(descriptor, 8, ArrayListSerializer(StringSerializer))
            data = composite.decodeNullableSerializableElement(descriptor, 9, JsonObjectSerializer)
            flag = composite.decodeBooleanElement(descriptor, 10)
            extra = composite.decodeNullableSerializableElement(descriptor, 11, JsonObjectSerializer)
            bitMask0 = Integer.MAX_VALUE
        } else {
            // Otherwise elements arrive in any order, and each one sets bit 1 shl index. For
            // example, input with only os, archive kind, url and size gives mask 0b1111 = 15.
            while (true) {
                val decodeElIndex = composite.decodeElementIndex(descriptor)
                when (decodeElIndex) {
                    -1 -> break
                    0 -> {
                        // Passing the previous value lets the decoder merge into it when a key
                        // repeats; for primitive elements the later value simply wins.
                        os = composite.decodeSerializableElement(descriptor, 0, OperatingSystemSerializer, os)
                        bitMask0 = bitMask0 or (1 shl 0)
                    }
                    1 -> {
                        archiveKind = composite.decodeSerializableElement(descriptor, 1, ArchiveKindSerializer, archiveKind)
                        bitMask0 = bitMask0 or (1 shl 1)
                    }
                    2 -> {
                        url = composite.decodeStringElement(descriptor, 2)
                        bitMask0 = bitMask0 or (1 shl 2)
                    }
                    3 -> {
                        size = composite.decodeLongElement(descriptor, 3)
                        bitMask0 = bitMask0 or (1 shl 3)
                    }
                    4 -> {
                        settings = composite.decodeNullableSerializableElement(descriptor, 4, ApplicationSettingsSerializer, settings)
                        bitMask0 = bitMask0 or (1 shl 4)
                    }
                    5 -> {
                        values = composite.decodeSerializableElement(descriptor, 5, ArrayListSerializer(NameValueSerializer), values)
                        bitMask0 = bitMask0 or (1 shl 5)
                    }
                    6 -> {
                        number = composite.decodeIntElement(descriptor, 6)
                        bitMask0 = bitMask0 or (1 shl 6)
                    }
                    7 -> {
                        path = composite.decodeStringElement(descriptor, 7)
                        bitMask0 = bitMask0 or (1 shl 7)
                    }
                    8 -> {
                        arguments = composite.decodeSerializableElement(descriptor, 8, ArrayListSerializer(StringSerializer), arguments)
                        bitMask0 = bitMask0 or (1 shl 8)
                    }
                    9 -> {
                        data = composite.decodeNullableSerializableElement(descriptor, 9, JsonObjectSerializer, data)
                        bitMask0 = bitMask0 or (1 shl 9)
                    }
                    10 -> {
                        flag = composite.decodeBooleanElement(descriptor, 10)
                        bitMask0 = bitMask0 or (1 shl 10)
                    }
                    11 -> {
                        extra = composite.decodeNullableSerializableElement(descriptor, 11, JsonObjectSerializer, extra)
                        bitMask0 = bitMask0 or (1 shl 11)
                    }
                    else -> throw UnknownFieldException(decodeElIndex)
                }
            }
        }

        // endStructure must follow the last read and come before the result is built.
        composite.endStructure(descriptor)
        // A missing required element reaches the constructor as null and makes it throw
        // NullPointerException. Absent lists and path become empty, and an absent number stays 0.
        return ItemFileSetting(
            bitMask0,
            os,
            archiveKind,
            url,
            size,
            settings,
            values,
            number,
            path,
            arguments,
            data,
            flag,
            extra,
            null,
        )
    }

    /**
     * Serializers in element-index order. Only elements 4, 9 and 11 are nullable, matching the
     * nullable fields.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            OperatingSystemSerializer,
            ArchiveKindSerializer,
            StringSerializer,
            LongSerializer,
            ApplicationSettingsSerializer.nullable,
            ArrayListSerializer(NameValueSerializer),
            IntSerializer,
            StringSerializer,
            ArrayListSerializer(StringSerializer),
            JsonObjectSerializer.nullable,
            BooleanSerializer,
            JsonObjectSerializer.nullable,
        )
    }

    // упакованная строка: первая часть длиной firstLength, перед каждой следующей стоит символ с её длиной
    private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
        // The length of the chunk about to be read; after each chunk, the next length is read from
        // the character that follows it.
        var length = firstLength
        var index = -1
        while (true) {
            index++
            if (packed.isEmpty()) return
            out.add(decode(key, prepare(packed.substring(index, index + length))))
            index += length
            // The loop stops when the last chunk ends exactly at the end of packed; otherwise the
            // character at index gives the next length and reading resumes just past it. For
            // example, with firstLength 5, characters 0-4 form the first chunk, the code of
            // character 5 is the next length, and reading resumes at 6.
            if (index >= packed.length) {
                break
            }
            length = packed[index].code
        }
    }

    /**
     * Only one-character chunks are XORed with 0x67 first; longer ones pass through unchanged.
     */
    private fun prepare(part: String): CharArray {
        val chars = part.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x67).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with the key xor a mask that cycles every seven positions. With key
     * 60, indices 0 and 7 both use mask 39, giving 60 xor 39 = 27. The result is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 39
                1 -> 88
                2 -> 48
                3 -> 6
                4 -> 13
                5 -> 120
                else -> 103
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
