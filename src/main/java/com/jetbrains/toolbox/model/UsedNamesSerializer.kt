/*
 * Serializes UsedNames as a structure with one optional element, index 0, which holds a list of
 * strings. The descriptor takes its names from the string table decoded in init. init must
 * therefore run before objectDescriptor is built, which the top-down order of object
 * initialisation provides. deserialize reads either sequentially or through an index loop and uses
 * a bit to track whether element 0 arrived; if it did not, it falls back to the UsedNames default.
 * serialize hands element writing to UsedNames.writeSelf.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object UsedNamesSerializer : GeneratedSerializer<UsedNames> {
    private val strings = Array(5) { "" }

    // decodes the string table used by this serializer
    init {
        var count = 0
        var source = ""
        var sourceLength = source.length
        var chunkLength = '\u0007'.code
        var position = -1
        var key = 37
        var lastSource = false
        // This works like the loop in UsedNames, but uses key 37 for the first source and key 69
        // for the second.
        while (true) {
            position++
            if (source.isEmpty()) break
            strings[count++] = decode(key, mask(source.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < sourceLength) {
                chunkLength = source[position].code
                continue
            }
            if (lastSource) break
            source = ""
            sourceLength = source.length
            chunkLength = '\u001a'.code
            position = -1
            key = 69
            lastSource = true
        }
    }

    /**
     * The element count of 1 matches the single index handled in deserialize. strings[3] is the
     * serial name and strings[2] is the name of element 0; true marks that element optional, so
     * input may leave it out.
     */
    private val objectDescriptor = PluginGeneratedSerialDescriptor(strings[3], this, 1).apply {
        addElement(strings[2], true)
    }

    override val descriptor: SerialDescriptor get() = objectDescriptor

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        ArrayListSerializer(StringSerializer)
    )

    override fun deserialize(decoder: Decoder): UsedNames {
        var seen1 = 0
        var usedNames = listOf<String>()
        val composite = decoder.beginStructure(descriptor)
        // Formats that promise element order let the single element be read directly, without
        // asking for indices.
        if (composite.decodeSequentially()) {
            usedNames = composite.decodeSerializableElement(
                descriptor,
                0,
                ArrayListSerializer(
                    StringSerializer
                )
            )
            seen1 = seen1 or 0x1
        } else loop@ while (true) {
            val index = composite.decodeElementIndex(descriptor)
            // Index -1 is the decoder's end-of-structure marker; any index other than 0 is
            // rejected as unknown.
            when (index) {
                -1 -> break@loop
                0 -> {
                    // The current usedNames is passed as the previous value, so a repeated field
                    // reaches the list serializer together with what was already read.
                    usedNames = composite.decodeSerializableElement(
                        descriptor,
                        0,
                        ArrayListSerializer(
                            StringSerializer
                        ), usedNames
                    )
                    seen1 = seen1 or 0x1
                }

                else -> throw UnknownFieldException(index)
            }
        }
        composite.endStructure(descriptor)
        // Bit 0x1 of seen1 records element 0. If that element never appeared, the no-argument
        // constructor supplies the empty-list default.
        return if (seen1 and 0x1 != 0) UsedNames(usedNames)
        else UsedNames()
    }

    override fun serialize(encoder: Encoder, value: UsedNames) {
        val output = encoder.beginStructure(
            descriptor
        )
        // writeSelf must run between beginStructure and endStructure on the same output.
        UsedNames.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    private fun mask(text: String): CharArray {
        val chars = text.toCharArray()
        // Only single-character chunks are xored with 0x2b before decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        var index = 0
        while (index < chars.size) {
            // The salt has period 7, so each char is xored with key xor salt. For key 37 at index
            // 0 that is 37 xor 40 = 13.
            val salt = when (index % 7) {
                0 -> 40
                1 -> 51
                2 -> 123
                3 -> 17
                4 -> 111
                5 -> 107
                else -> 43
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
            index++
        }
        return String(chars).intern()
    }
}
