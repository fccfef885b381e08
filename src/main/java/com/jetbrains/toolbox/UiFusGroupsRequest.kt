/*
 * Defines a serializable request, registered as registerUiFusGroups, whose payload is two string
 * lists, groups and extraGroups, added to BaseRequest's own state. The seen-bits constructor is
 * the decode path and refuses to build an object unless both list bits are set. writeSelf is the
 * encode path: it emits the base part, then each list through an ArrayListSerializer of
 * StringSerializer. The companion keeps a five-slot message table and the same chunked XOR
 * routine, here with its own masks and keys.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable as FA
import kotlinx.serialization.SerialName as Fz
import c.b.d.Ht
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.StringSerializer

@FA
@Fz("registerUiFusGroups")
class UiFusGroupsRequest : BaseRequest {
    val groups: List<String>
    val extraGroups: List<String>

    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(
        seen1: Int,
        groups: List<String>?,
        extraGroups: List<String>?,
        serializationConstructorMarker: Ht?,
    ) : super(seen1, null) {
        // A seen1 of 2 means only extraGroups arrived, so this check throws before either list is
        // stored.
        if ((seen1 and 1) == 0) {
            throw MissingFieldException(strings[0])
        }
        // A set bit paired with a null list still fails here through !!.
        this.groups = groups!!
        if ((seen1 and 2) == 0) {
            throw MissingFieldException(strings[2])
        }
        this.extraGroups = extraGroups!!
    }

    companion object {
        /**
         * Slots 0 and 2 supply the missing-field messages for groups and extraGroups.
         */
        private val strings: Array<String> = Array(5) { "" }

        @JvmStatic
        fun writeSelf(
            self: UiFusGroupsRequest,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor,
        ) {
            BaseRequest.writeSelf(
                self,
                output,
                serialDesc,
            )
            // List elements have no dedicated encode method, so each write passes an explicit
            // list-of-string serializer along with the element index.
            output.encodeSerializableElement(
                serialDesc,
                0,
                ArrayListSerializer(StringSerializer),
                self.groups,
            )
            output.encodeSerializableElement(
                serialDesc,
                1,
                ArrayListSerializer(StringSerializer),
                self.extraGroups,
            )
        }

        // Each part starts with a chunk of fixed length; every later chunk is preceded by its length char
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(5)
            var offset = 0
            // The parts start with chunks of 8 and 6 chars and use masks 103 and 46. Their decoded
            // chunks land in slots from 0 onward, in order.
            for ((bytesParts, firstCount, defaultMask) in listOf(Triple("", 8, 103), Triple("", 6, 46))) {
                var bytesCount = firstCount
                var index = -1
                while (true) {
                    ++index
                    // The chunk spans index up to index + bytesCount; substring throws if a
                    // declared length runs past the text.
                    val charArray = bytesParts.substring(index, index + bytesCount).toCharArray()
                    if (charArray.size < 2) {
                        // Only one-char chunks take this extra XOR with 0x32; longer chunks go
                        // straight to decode.
                        charArray[0] = (charArray[0].code xor 0x32).toChar()
                    }
                    decoded[offset++] = decode(defaultMask, charArray)
                    index += bytesCount
                    // Reaching the end right after a chunk ends the part. Otherwise one more char
                    // must exist to carry the next length.
                    if (index >= bytesParts.length) {
                        break
                    }
                    // The chunk length comes from the char's code, so a code of 12 makes the next
                    // chunk twelve chars long.
                    bytesCount = bytesParts[index].code
                }
            }
            // The unchecked cast relies on every one of the five slots having been filled.
            return decoded as Array<String>
        }

        private fun decode(
            mask: Int,
            cArray: CharArray,
        ): String {
            val length = cArray.size
            var index = 0
            while (index < length) {
                // The position in the chunk picks one of seven keys, restarting at index 7.
                val xorIndex = index % 7
                val currentCharByte = cArray[index].code
                val rotatedMask =
                    when (xorIndex) {
                        0 -> 22
                        1 -> 53
                        2 -> 1
                        3 -> 75
                        4 -> 94
                        5 -> 22
                        else -> 50
                    }
                // Each char becomes code xor (mask xor key). At index 3 with mask 103 that is code
                // xor (103 xor 75) = code xor 44, and applying the same step twice restores the
                // input.
                cArray[index] = currentCharByte.xor(mask.xor(rotatedMask)).toChar()
                index++
            }
            val result = String(cArray)
            // The result is interned, so identical decoded strings compare equal by reference.
            return result.intern()
        }
    }
}
