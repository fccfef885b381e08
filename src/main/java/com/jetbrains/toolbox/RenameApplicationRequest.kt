/*
 * Defines a serializable request, registered under the serial name renameApplication, that adds a
 * name, a path and a label to what BaseRequest holds. Decoding goes through the seen-bits
 * constructor, which rejects any field whose bit is clear. Encoding goes through writeSelf, which
 * writes the base part before the three strings. The companion keeps a six-slot message table and
 * a chunked XOR routine that turns packed text into interned strings.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable as FA
import kotlinx.serialization.SerialName as Fz
import c.b.d.Ht
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Fz("renameApplication")
@FA
class RenameApplicationRequest : BaseRequest {
    val name: String
    val path: String
    val label: String

    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(
        seen1: Int,
        name: String?,
        path: String?,
        label: String?,
        serializationConstructorMarker: Ht?,
    ) : super(seen1, null) {
        // Bit 1 marks name as decoded. A cleared bit throws before any field is assigned, and a
        // set bit with a null value fails at the !! instead.
        if ((seen1 and 1) == 0) {
            throw MissingFieldException(strings[3])
        }
        this.name = name!!
        if ((seen1 and 2) == 0) {
            throw MissingFieldException(strings[0])
        }
        this.path = path!!
        // Bit 4 covers label, so a seen1 of 3 passes the first two checks and throws here.
        if ((seen1 and 4) == 0) {
            throw MissingFieldException(strings[2])
        }
        this.label = label!!
    }

    companion object {
        /**
         * Indexes 3, 0 and 2 serve as the missing-field messages in the constructor.
         */
        private val strings: Array<String> = Array(6) { "" }

        @JvmStatic
        fun writeSelf(
            self: RenameApplicationRequest,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor,
        ) {
            // Base fields are written before this class's own elements, just as the constructor
            // hands seen1 to the superclass before checking its own bits.
            BaseRequest.writeSelf(
                self,
                output,
                serialDesc,
            )
            output.encodeStringElement(
                serialDesc,
                0,
                self.name,
            )
            output.encodeStringElement(
                serialDesc,
                1,
                self.path,
            )
            output.encodeStringElement(
                serialDesc,
                2,
                self.label,
            )
        }

        // Each part starts with a chunk of fixed length; every later chunk is preceded by its length char
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(6)
            var offset = 0
            // Two packed parts fill the six slots in turn, with offset carrying on across parts.
            // Each triple gives the text, the length of its first chunk and the mask passed to
            // decode.
            for ((bytesParts, firstCount, defaultMask) in listOf(Triple("", 7, 94), Triple("", 10, 115))) {
                var bytesCount = firstCount
                var index = -1
                while (true) {
                    ++index
                    // index points at the chunk start. The ++ above steps past the length char
                    // read at the end of the previous round, or from -1 to 0 on the first round.
                    val charArray = bytesParts.substring(index, index + bytesCount).toCharArray()
                    if (charArray.size < 2) {
                        // Single-char chunks get an extra XOR with 0x48 before the common decode.
                        charArray[0] = (charArray[0].code xor 0x48).toChar()
                    }
                    decoded[offset++] = decode(defaultMask, charArray)
                    index += bytesCount
                    if (index >= bytesParts.length) {
                        break
                    }
                    // The char right after a chunk is read as the next chunk's length, so a char
                    // with code 5 means the next five chars form one string.
                    bytesCount = bytesParts[index].code
                }
            }
            // The cast holds only if the parts yield exactly six chunks; fewer would leave null
            // slots.
            return decoded as Array<String>
        }

        private fun decode(
            mask: Int,
            cArray: CharArray,
        ): String {
            val length = cArray.size
            var index = 0
            while (index < length) {
                // The key cycles with period 7: index 8 gives 8 % 7 = 1, so that char is XORed
                // with mask xor 97.
                val xorIndex = index % 7
                val currentCharByte = cArray[index].code
                val rotatedMask =
                    when (xorIndex) {
                        0 -> 36
                        1 -> 97
                        2 -> 43
                        3 -> 17
                        4 -> 58
                        5 -> 22
                        else -> 72
                    }
                cArray[index] = currentCharByte.xor(mask.xor(rotatedMask)).toChar()
                index++
            }
            val result = String(cArray)
            // Interning makes equal decoded strings share one instance.
            return result.intern()
        }
    }
}
