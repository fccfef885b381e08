/*
 * Wraps a single boolean, serialized under the name allow, that defaults to false. The plain
 * constructor sets it directly. The deserialization constructor takes a seen1 bitmask and uses the
 * decoded value only when bit 1 is set; FlagSettingsSerializer calls that constructor after
 * reading. write omits the field when it is false unless the encoder asks for defaults. The
 * companion also carries the same XOR string-table helpers as ConnectionInfo.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable as FA
import kotlinx.serialization.SerialName as Fz
import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic

@FA
class FlagSettings
{
    @JvmOverloads
    constructor(enabled: Boolean = false)
    {
        this.enabled = enabled
    }
    // A missing field is not an error here: without bit 1 the value falls back to false. When bit
    // 1 is set, the decoded value survives only if Objects.SECONDARY_BUILDER_FLAG_0() returns
    // null. A non-null result lets control reach the false assignment.
    constructor(seen1: Int, enabled: Boolean, serializationConstructorMarker: Ht?)
    {
        val flags = Objects.SECONDARY_BUILDER_FLAG_0()
        if (seen1 and 1 != 0) {
            this.enabled = enabled
            if (flags == null) return
        }
        this.enabled = false
    }

    @Fz("allow")
    var enabled: Boolean


    override fun toString(): String {
        return decodedStrings[3] + enabled + ""
    }
    override fun hashCode(): Int {
        // Yields 1 for true and 0 for false, consistent with equals comparing only enabled.
        var result = if (enabled) 1 else 0
        if (result != 0) result = 1
        return result
    }

    override fun equals(other: Any?): Boolean
    {
        if (this !== other)
        {
            return other is FlagSettings && enabled == other.enabled
        }
        return true
    }

    companion object {
        private val decodedStrings: Array<String> = Array(4) { "" }

        // Reads two encoded pools; each chunk is followed by the length of the next one
        @Suppress("UNCHECKED_CAST")
        private fun decodeAll(): Array<String>
        {
            val strings = arrayOfNulls<String>(4)
            var count = 0
            var pool = ""
            var length = pool.length
            var chunkLength = 6
            var key = 93
            var index = -1
            var lastSegment = false
            // Same two-pool walk as in ConnectionInfo, here filling four slots. The first pool
            // starts with a chunk of 6 under key 93, and the second starts at 4 under key 66.
            while (true) {
                index++
                strings[count++] = decodeString(key, maskChars(pool.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = pool[index].code
                    continue
                }
                if (lastSegment) break
                pool = ""
                length = pool.length
                chunkLength = 4
                key = 66
                index = -1
                lastSegment = true
            }
            return strings as Array<String>
        }

        // Single-character chunks carry an extra mask
        private fun maskChars(chunk: String): CharArray
        {
            // A one-character chunk is XORed with 6 here and then again in decodeString, so it
            // receives two masks.
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String
        {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 18
                    1 -> 2
                    2 -> 100
                    3 -> 8
                    4 -> 12
                    5 -> 106
                    else -> 6
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        @JvmStatic
        fun write(self: FlagSettings, output: CompositeEncoder, serialDesc: SerialDescriptor)
        {
            // Skipping false keeps the output minimal. For example, enabled = false with
            // shouldEncodeElementDefault false writes nothing, and the reader relies on the
            // constructor default to restore false.
            if (self.enabled || output.shouldEncodeElementDefault(serialDesc, 0)) {
                output.encodeBooleanElement(serialDesc, 0, self.enabled)
            }
        }
    }
}
