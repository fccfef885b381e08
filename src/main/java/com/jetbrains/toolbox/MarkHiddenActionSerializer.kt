/*
 * Converts MarkHiddenAction to and from kotlinx.serialization's structured form as a string at
 * index 0 followed by a boolean at index 1. serialize wraps MarkHiddenAction.writeSelf between
 * beginStructure and endStructure. deserialize accepts either a sequential read or
 * element-by-index decoding, keeps a bit mask of the fields seen, and passes it to the class's
 * four-argument constructor. The serial name and element names come from the positional table
 * strings.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object MarkHiddenActionSerializer : GeneratedSerializer<MarkHiddenAction> {
    /**
     * Declared before descriptor so it is filled first; the descriptor reads indexes 3, 0 and 1.
     */
    private val strings: Array<String> = Array(6) { "" }

    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[3], this, 2).also { e ->
            e.addElement(strings[0], false)
            e.addElement(strings[1], false)
        }

    /**
     * Must list serializers in descriptor element order: string, then boolean.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, BooleanSerializer)

    override fun serialize(
        encoder: Encoder,
        value: MarkHiddenAction,
    ) {
        val output = encoder.beginStructure(descriptor)
        MarkHiddenAction.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): MarkHiddenAction {
        // Bit 0 records the string and bit 1 records the boolean.
        var flag0 = 0
        var seen0: String? = null
        var seen1 = false
        val input = decoder.beginStructure(descriptor)
        if (input.decodeSequentially()) {
            seen0 = input.decodeStringElement(descriptor, 0)
            seen1 = input.decodeBooleanElement(descriptor, 1)
            // Setting every bit marks both fields as read after a sequential pass.
            flag0 = Int.MAX_VALUE
        } else {
            l2@ while (true) {
                // -1 ends the loop, and an unexpected index throws UnknownFieldException; for
                // example, reading only index 0 leaves flag0 = 1 and seen1 false.
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> break@l2
                    0 -> {
                        seen0 = input.decodeStringElement(descriptor, 0)
                        flag0 = flag0 or 1
                    }
                    1 -> {
                        seen1 = input.decodeBooleanElement(descriptor, 1)
                        flag0 = flag0 or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // The trailing null is the serialization constructor marker.
        return MarkHiddenAction(flag0, seen0, seen1, null)
    }

    // Each part starts with a chunk of fixed length; every later chunk is preceded by its length char
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // Two parts are decoded into consecutive slots: the first with a first chunk of 11 chars
        // and key 115, the second with 5 chars and key 27.
        val decoded = arrayOfNulls<String>(6)
        var offset = 0
        for ((bytesParts, firstCount, defaultMask) in listOf(Triple("", 11, 115), Triple("", 5, 27))) {
            var bytesCount = firstCount
            // Starts at -1 because each step first steps over a length char.
            var index = -1
            while (true) {
                ++index
                val charArray = bytesParts.substring(index, index + bytesCount).toCharArray()
                // Only a single-char chunk gets an extra xor with 0x18.
                if (charArray.size < 2) {
                    charArray[0] = (charArray[0].code xor 0x18).toChar()
                }
                decoded[offset++] = decode(defaultMask, charArray)
                index += bytesCount
                if (index >= bytesParts.length) {
                    break
                }
                bytesCount = bytesParts[index].code
            }
        }
        return decoded as Array<String>
    }

    private fun decode(
        mask: Int,
        cArray: CharArray,
    ): String {
        val length = cArray.size
        var index = 0
        while (index < length) {
            val xorIndex = index % 7
            val currentCharByte = cArray[index].code
            // The mask repeats every 7 positions; for example, index 12 gives 12 % 7 = 5, so it
            // uses 32 xor mask.
            val rotatedMask =
                when (xorIndex) {
                    0 -> 10
                    1 -> 110
                    2 -> 61
                    3 -> 77
                    4 -> 1
                    5 -> 32
                    else -> 24
                }
            cArray[index] = currentCharByte.xor(mask.xor(rotatedMask)).toChar()
            index++
        }
        val result = String(cArray)
        // Interned so that equal decoded strings share one instance.
        return result.intern()
    }

    /**
     * Keeps the interface default; the class has no type parameters of its own.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()
}
