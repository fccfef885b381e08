/*
 * Serializes OpenLinkAction as a structure with one string element. serialize hands the element
 * writing to OpenLinkAction.write between beginStructure and endStructure. deserialize reads the
 * string back and passes a presence mask with it to the OpenLinkAction constructor. The descriptor
 * takes its names from the strings table, which is already filled when the init block runs because
 * property initializers and init blocks execute in declaration order.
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
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object OpenLinkActionSerializer : GeneratedSerializer<OpenLinkAction> {
    /**
     * Holds five entries. The init block reads index 0 for the serial name and index 4 for the
     * element name, and the !! there requires both to be non-null.
     */
    private val strings: Array<String?> = Array(5) { "" }

    override val descriptor: SerialDescriptor

    init {
        // The last argument, 1, is the element count. It must match the single addElement call and
        // the one serializer returned by childSerializers.
        val pluginDescriptor = PluginGeneratedSerialDescriptor(strings[0]!!, this, 1)
        // Passing false marks element 0 as not optional, so formats treat it as required.
        pluginDescriptor.addElement(strings[4]!!, false)
        descriptor = pluginDescriptor
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: OpenLinkAction) {
        val serialDescriptor = descriptor
        val output = encoder.beginStructure(serialDescriptor)
        OpenLinkAction.write(value, output, serialDescriptor)
        output.endStructure(serialDescriptor)
    }

    /**
     * mask records which elements were read: bit 1 for element 0, or Int.MAX_VALUE when the
     * decoder is sequential and reads every element by position.
     */
    override fun deserialize(decoder: Decoder): OpenLinkAction {
        val marker = AppInfo.marker()
        val serialDescriptor = descriptor
        var mask = 0
        var link: String? = null
        val composite = decoder.beginStructure(serialDescriptor)
        // In sequential mode element 0 is read straight away by position, without asking the
        // decoder for an index.
        val sequential = composite.decodeSequentially()
        if (sequential) {
            link = composite.decodeStringElement(serialDescriptor, 0)
            mask = Int.MAX_VALUE
        }
        // The index loop runs when the decoder is not sequential. It also runs after a sequential
        // read when AppInfo.marker() returned null.
        if (!sequential || marker == null) {
            loop@ while (true) {
                val index = composite.decodeElementIndex(serialDescriptor)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        link = composite.decodeStringElement(serialDescriptor, 0)
                        mask = mask or 1
                        // With a null marker the loop stops right after the link is read and does
                        // not wait for the -1 end index. With a non-null marker it keeps
                        // requesting indices until -1.
                        if (marker == null) break@loop
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        composite.endStructure(serialDescriptor)
        // The mask goes first, then the link, which is still null if element 0 never arrived, then
        // null in the last slot.
        return OpenLinkAction(mask, link, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(StringSerializer)
    }

    // Decodes two blocks of length-prefixed chunks, each with its own key
    private fun decodeStrings(): Array<String?> {
        val result = arrayOfNulls<String>(5)
        var count = 0
        var encoded = ""
        var length = encoded.length
        // Sets the first chunk's length. After each chunk, the code of the next character gives
        // the length of the following chunk.
        var chunkLength = 8
        var index = -1
        var key = 93
        var secondBlock = false
        while (true) {
            // index starts at -1 and is moved past the length character before each substring, so
            // a chunk begins one position after its length.
            index++
            result[count++] = decode(key, toChars(encoded.substring(index, index + chunkLength)))
            index += chunkLength
            // While characters remain, the next length is read and the same block goes on. Once
            // the block is used up, the second block starts with first length 5 and key 85, and
            // the loop ends after that block.
            if (index < length) {
                chunkLength = encoded[index].code
                continue
            }
            if (secondBlock) {
                break
            }
            secondBlock = true
            encoded = ""
            length = encoded.length
            chunkLength = 5
            index = -1
            key = 85
        }
        return result
    }

    /**
     * Only a one-character chunk gets an extra xor with 0x6a on its single character; longer
     * chunks are returned unchanged.
     */
    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6a).toChar()
        }
        return chars
    }

    /**
     * Each character is xored with key xor a salt picked by its position modulo 7, so the salts
     * repeat every seven characters. For example, position 9 gives 9 % 7 = 2, so the character is
     * xored with key xor 78.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 6
                1 -> 35
                2 -> 78
                3 -> 14
                4 -> 54
                5 -> 12
                else -> 106
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        // intern() returns the pooled instance, so equal decoded strings share one object.
        return String(chars).intern()
    }
}
