/*
 * Defines SkippedUpdate, a serializable pair of private key and value strings that toString and
 * the static write expose. write encodes them as elements 0 and 1. The companion holds a
 * nine-entry string table and the routines of a chunked XOR decoder. decodeStrings walks two
 * sources chunk by chunk, decryptChars pre-masks single-character chunks, and decryptString
 * applies a seven-step positional mask combined with a seed.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlin.jvm.JvmStatic

@Serializable
data class SkippedUpdate(
    private val key: String,
    private val value: String,
) {

    /**
     * Joins table entry 6, the key, table entry 1 and the value, in that order.
     */
    override fun toString() = "${strings[6]}${key}${strings[1]}${value}"

    companion object {


        /**
         * Both properties lack defaults, so both are always written, with no
         * shouldEncodeElementDefault check.
         */
        @JvmStatic
        fun write(self: SkippedUpdate, output: CompositeEncoder, serialDesc: SerialDescriptor) {

            output.encodeStringElement(serialDesc, 0, self.key)
            output.encodeStringElement(serialDesc, 1, self.value)
        }

        // Decodes the string table from two length-prefixed, XOR-masked sources.
        private val strings: Array<String> = Array(9) { "" }

        /**
         * Fills nine slots in order; a tenth chunk would overflow the array. The first source uses
         * seed 47 and a first chunk length of 4. After each chunk, the character just past it
         * gives the next chunk's length, and the index then steps over that character. The second
         * source is read the same way with seed 103 and a first length of 5, and its end finishes
         * the table.
         */
        private fun decodeStrings(): Array<String> = Array<String>(9) { "" }.let {
            var decryptStringIndex = 0
            var decryptStringSource = ""
            var decryptStringSourceLength = decryptStringSource.length
            var decryptChunkLength = 4
            var decryptChunkIndex = -1

            outer@ while (true) {
                var decryptSeed = 47
                decryptChunkIndex++
                var decryptChunk = decryptStringSource.substring(decryptChunkIndex, decryptChunkIndex + decryptChunkLength)
                // -1 routes the result through the first-source branch. The state becomes 0 once
                // the second source starts and stays 0 from then on.
                var decryptState = -1

                while (true) {
                    val decryptCharArray = decryptChars(decryptChunk)
                    val decryptResult = decryptString(decryptSeed, decryptCharArray)

                    when (decryptState) {
                        0 -> {
                            it[decryptStringIndex++] = decryptResult
                            decryptChunkIndex += decryptChunkLength

                            // In the second source, a further chunk is handled without leaving the
                            // inner loop, so the seed stays 103. Running out of input ends the
                            // whole walk.
                            if (decryptChunkIndex < decryptStringSourceLength) {
                                decryptChunkLength = decryptStringSource[decryptChunkIndex].code
                            } else {
                                break@outer
                            }
                        }

                        else -> {
                            it[decryptStringIndex++] = decryptResult
                            decryptChunkIndex += decryptChunkLength

                            if (decryptChunkIndex < decryptStringSourceLength) {
                                decryptChunkLength = decryptStringSource[decryptChunkIndex].code
                                // Restarting the outer loop resets the seed to 47, and its
                                // increment skips the length character.
                                continue@outer
                            }

                            // The first source is used up, so the walk moves to the second source
                            // with its own first chunk length.
                            decryptStringSource = ""
                            decryptStringSourceLength = decryptStringSource.length
                            decryptChunkLength = 5
                            decryptChunkIndex = -1
                        }
                    }

                    decryptSeed = 103
                    decryptChunkIndex++
                    decryptChunk = decryptStringSource.substring(decryptChunkIndex, decryptChunkIndex + decryptChunkLength)
                    decryptState = 0
                }
            }

            it
        }

        /**
         * Only a chunk of one character gets this extra XOR with 0x16 before the positional mask.
         * Longer chunks pass through unchanged.
         */
        private fun decryptChars(src: String) = src.toCharArray().also { if (it.size < 2) it[0] = it[0].code.xor(0x16).toChar() }

        private fun decryptString(seed: Int, chars: CharArray): String {
            var decryptCharIndex = 0

            while (decryptCharIndex < chars.size) {
                // Masks repeat every seven positions, so position 8 uses the same value as
                // position 1.
                val decryptCharSeed = when (decryptCharIndex % 7) {
                    0 -> 1
                    1 -> 107
                    2 -> 125
                    3 -> 53
                    4 -> 32
                    5 -> 1
                    else -> 22
                }

                // XOR is its own inverse, so applying the same seed twice restores the input. For
                // example, position 1 with seed 47 XORs with 107 xor 47 = 68.
                chars[decryptCharIndex] = chars[decryptCharIndex].code.xor(decryptCharSeed.xor(seed)).toChar()
                decryptCharIndex++
            }

            // Interning makes equal results share one String instance.
            return String(chars).intern()
        }
    }
}
