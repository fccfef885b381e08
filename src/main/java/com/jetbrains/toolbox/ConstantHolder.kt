package com.jetbrains.toolbox

/**
 * Holds a decoded string constant.
 */
object ConstantHolder {

     val value: String

    init {
        value = decode(4, mask(""))
    }

    /** Flips the first char of a part shorter than two chars. */
    private fun mask(part: String): CharArray {
        val chars = part.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1b).toChar()
        }
        return chars
    }

    /** Decodes an obfuscated string literal. */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 43
                1 -> 24
                2 -> 90
                3 -> 15
                4 -> 88
                5 -> 26
                else -> 27
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }

}
