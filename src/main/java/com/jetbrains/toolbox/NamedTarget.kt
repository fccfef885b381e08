/*
 * Pairs a name with optional ApplicationSettings. Equality and hashing cover both fields, and the
 * text form reads prefixes from a private three-entry table. The companion rebuilds that table
 * from one encoded chunk string, whose first chunk is 17 chars long.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.ApplicationSettings

class NamedTarget(val name: String, val target: ApplicationSettings? = null) {
    companion object {
        /**
         * toString reads entries 0 and 2 only.
         */
        private val strings: Array<String> = Array(3) { "" }

        // The string table is stored as length-prefixed encoded chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(3)
            val blob = ""
            var index = 0
            var length = 17
            var pos = -1
            while (true) {
                // Starting at -1 makes the first chunk begin at 0; later increments step past the
                // length char.
                pos++
                result[index++] = decode(102, prepare(blob.substring(pos, pos + length)))
                pos += length
                if (pos >= blob.length) {
                    break
                }
                length = blob[pos].code
            }
            return result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // One-char chunks get an extra XOR with 0x73.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x73).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 104
                    1 -> 13
                    2 -> 85
                    3 -> 8
                    4 -> 72
                    5 -> 85
                    else -> 115
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        // A null target is written as "null" by the string concatenation.
        return strings[0] + name + strings[2] + target + ""
    }

    override fun hashCode(): Int {
        // A null target adds 0, so the hash is 31 times the name's hash, which keeps it consistent
        // with equals.
        return 31 * name.hashCode() + (target?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean {
        // && binds tighter than ||, so identity returns true at once; otherwise the type, the name
        // and the target must all match.
        return this === other || other is NamedTarget
                && name == other.name
                && target == other.target
    }
}
