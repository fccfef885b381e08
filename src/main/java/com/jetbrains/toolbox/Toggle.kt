/*
 * A mutable on/off flag with value equality, a hash from its state and a text form that puts label
 * before the flag. The companion holds char helpers that mask characters with an XOR key, like
 * those in the other files.
 */
package com.jetbrains.toolbox

class Toggle(var enabled: Boolean = false) {
    companion object {
        private val label = ""

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 93
                    1 -> 42
                    2 -> 19
                    3 -> 99
                    4 -> 19
                    5 -> 92
                    else -> 76
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun equals(other: Any?): Boolean {
        // Two toggles are equal when their enabled values match.
        return this === other || other is Toggle && enabled == other.enabled
    }

    override fun hashCode(): Int {
        // true hashes to 1 and false to 0; changing enabled changes the hash, so a toggle held in
        // a hash set must not be flipped.
        return if (enabled) 1 else 0
    }

    override fun toString(): String {
        // Produces label followed by "true" or "false".
        return "$label$enabled${""}"
    }
}
