/*
 * Holds feed items, applications and a PropertyMap as one value, with hand-written toString,
 * hashCode and equals that all cover the same three fields, including the private config. Equal
 * bundles therefore hash alike. The companion decodes chunked, XOR-masked text in the same way as
 * other classes in this package, but with its own constants.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Application
import com.jetbrains.toolbox.model.FeedItem

data class SettingsBundle(
    val entries: List<FeedItem>,
    val reports: List<Application>,
    private val config: PropertyMap
) {
    companion object {
        /**
         * Label table used by toString: index 2 precedes entries, 1 precedes reports and 0
         * precedes config, so at least three entries are needed.
         */
        private val strings: Array<String> = Array(3) { "" }

        private fun decodeStrings(): Array<String> = run {
            val table = ArrayList<String>()
            unpack(table, "", 13, 68)
            unpack(table, "", 10, 41)
            table.toTypedArray()
        }

        // Splits a packed string into length-prefixed chunks and decodes each one.
        private fun unpack(into: MutableList<String>, packed: String, firstLength: Int, seed: Int) {
            var length = firstLength
            var index = 0
            while (true) {
                into.add(decode(seed, prepare(packed.substring(index, index + length))))
                index += length
                if (index >= packed.length) {
                    return
                }
                length = packed[index].code
                index++
            }
        }

        // Single-character strings get an extra XOR before decoding.
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6a).toChar()
            }
            return chars
        }

        // Decodes an XOR-obfuscated string with a position-dependent key.
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 98
                    1 -> 93
                    2 -> 33
                    3 -> 40
                    4 -> 40
                    5 -> 106
                    else -> 106
                }
                // Masks cycle with period 7, so position 9 uses the same mask as position 2;
                // positions 3 and 4 share one mask, as do positions 5 and 6.
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append(strings[2])
        builder.append(entries)
        builder.append(strings[1])
        builder.append(reports)
        builder.append(strings[0])
        builder.append(config)
        builder.append("")
        return builder.toString()
    }

    override fun hashCode(): Int {
        val entriesHash = entries.hashCode()
        // Same 31-based scheme as generated data class hashes: field hashes 1, 2 and 3 give
        // (1*31+2)*31+3 = 1026, and Int overflow wraps silently.
        val afterEntries = entriesHash * 31
        val reportsHash = reports.hashCode()
        val withReports = afterEntries + reportsHash
        val afterReports = withReports * 31
        val configHash = config.hashCode()
        return afterReports + configHash
    }

    override fun equals(other: Any?): Boolean {
        // The identity check returns true without comparing fields. Otherwise any object that is
        // not a SettingsBundle, including null, is unequal, and the three fields are compared with
        // their own equals.
        if (this !== other) {
            if (!(other is SettingsBundle)) {
                return false
            } else {
                val that = other
                if (entries != that.entries || reports != that.reports || config != that.config) {
                    return false
                }
            }
        }

        return true
    }
}
