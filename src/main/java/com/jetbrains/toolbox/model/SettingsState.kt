/*
 * Holds an on/off flag and an optional ApplicationInfo as an immutable value that
 * kotlinx.serialization can write and rebuild. The serializer calls the companion's writeSelf to
 * emit both fields in index order. The bit-mask constructor is the way back from decoded input,
 * and it rejects input that lacked either field. equals, hashCode and toString are written by hand
 * over the same two fields. The companion also keeps a string table for exception messages and
 * toString labels, plus private helpers that build such a table by XOR-decoding chunked text.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable as FA
import c.b.d.Ht
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@FA
data class SettingsState(private val enabled: Boolean, private val info: ApplicationInfo?) {
    // Serialization constructor: each bit of seen1 marks a field that was present in the input.
    constructor(seen1: Int, enabled: Boolean, info: ApplicationInfo?, serializationConstructorMarker: Ht?) : this(enabled, info) {
        // Bit 0 (value 1) stands for enabled. If the input never set it, construction fails
        // instead of keeping the false passed in, so for example seen1 = 2 reaches this throw.
        if ((seen1 and 1) == 0) {
            throw MissingFieldException(strings[2])
        }
        // Bit 1 (value 2) stands for info, so even a null info must have been seen; seen1 = 1
        // fails here with the other message.
        if ((seen1 and 2) == 0) {
            throw MissingFieldException(strings[4])
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(strings[3]).append(enabled)
        sb.append(strings[0]).append(info).append("")
        return sb.toString()
    }

    override fun hashCode(): Int {
        var result = if (enabled) 1 else 0
        // Uses the usual 31-multiplier mix: enabled true with null info gives 31*1+0 = 31, and
        // enabled false with null info gives 0.
        result = 31 * result + if (info == null) 0 else info.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        // Identity short-circuits to true. Otherwise both fields must match, with info compared
        // through ==, so two null infos count as equal.
        if (this !== other) {
            if (other is SettingsState) {
                if (enabled == other.enabled) {
                    if (info == other.info) {
                        return true
                    }
                }
            }
            return false
        }
        return true
    }

    companion object {
        @JvmStatic
        public fun writeSelf(self: SettingsState, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Both elements are written every time, info included when null, in the index order of
            // the descriptor. This is why the bit-mask constructor can insist on both bits.
            output.encodeBooleanElement(serialDesc, 0, self.enabled)
            output.encodeNullableSerializableElement(serialDesc, 1, ApplicationInfoSerializer, self.info)
        }

        private val strings: Array<String> = Array(7) { "" }

        // Builds the string table from two encoded blocks, each split into length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(7)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = '\u000b'.code
            // Offset starts at -1 so the increment lands on 0. The first chunk length comes from
            // the initial value (11 here), and each later length is read from the character just
            // after the previous chunk.
            var offset = -1
            var key = 102
            var lastPart = false
            while (true) {
                offset++
                decoded[count++] = decrypt(key, toCharKey(data.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    chunk = data[offset].code
                    continue
                }
                // Once the first block is used up, the loop swaps in the second block with its own
                // key and first length. lastPart makes the next exhaustion end the loop.
                if (lastPart) {
                    break
                }
                data = ""
                length = "".length
                chunk = '\u0004'.code
                offset = -1
                key = 90
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun decrypt(key: Int, arrayOfChar: CharArray): String {
            val length: Int = arrayOfChar.size
            var i: Int = 0
            while (length > i) {
                // Each character is XORed with the key and with one of seven masks chosen by
                // position modulo 7, so positions 0, 7 and 14 share a mask.
                val mask: Int = when (i % 7) {
                    0 -> 77
                    1 -> 1
                    2 -> 90
                    3 -> 108
                    4 -> 95
                    5 -> 82
                    else -> 27
                }
                arrayOfChar[i] = ((key xor mask) xor arrayOfChar[i].code).toChar()
                i = ++i
            }
            // The result is interned, so equal decoded strings share one instance.
            return String(arrayOfChar).intern()
        }

        private fun toCharKey(string: String): CharArray {
            val chars: CharArray = string.toCharArray()
            // Only a one-character chunk gets this extra XOR with 27 before decrypt; longer chunks
            // pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 27).toChar()
            }
            return chars
        }
    }
}
