/*
 * Creates UpdateFilter instances in two ways. From a build or an installation, the filter starts
 * with that build's product code and version, no pinned build and no skips. From stored
 * ChannelSettings, the FilterSpec supplies all four settings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ChannelSettings

class UpdateFilterFactory() {

    fun create(item: Build): UpdateFilter {
        return UpdateFilter(item.productCode(), item.buildVersion, null, emptyList())
    }

    fun create(item: ToolInstallation): UpdateFilter {
        return create(item.item)
    }

    @Throws(Throwable::class)
    fun fromJson(json: ChannelSettings?): UpdateFilter {
        val spec = json?.filterSpec()
        // Throws IllegalStateException when the settings or their filter spec are null, or the
        // target id is empty. The message is entry 1 of the string table.
        check(spec != null && spec.targetId.isNotEmpty()) { STRINGS[1] }
        return UpdateFilter(
            spec.targetId,
            spec.minVersion,
            spec.build,
            spec.skippedUpdates
        )
    }

    companion object {
        private val STRINGS: Array<String> = Array(3) { "" }

        // the string table is stored as encoded length-prefixed chunks
        private fun decodeStrings(): Array<String> {
            // Uses the same chunk layout as the scanner's table, but with a single segment and a
            // fixed key. The table has three slots, so at most three chunks can be read.
            val table = Array(3) { "" }
            var count = 0
            val blob = ""
            var chunk = '\u0004'.code
            var pos = -1
            while (true) {
                pos++
                table[count++] = decode(94, seed(blob.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= blob.length) break
                chunk = blob[pos].code
            }
            return table
        }

        private fun seed(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-character chunks get this extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x32).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 46
                    1 -> 108
                    2 -> 106
                    3 -> 48
                    4 -> 97
                    5 -> 72
                    else -> 50
                }
                // Each character is XORed with the key combined with a mask chosen by its position
                // modulo 7, then the string is interned.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
