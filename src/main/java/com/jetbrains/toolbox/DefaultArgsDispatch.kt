/*
 * Forwards a call to AppConfig.execute after working out an omitted flag argument from a bit mask,
 * and refuses any non-null marker. The private helpers unscramble string constants by XOR.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.Continuation

object DefaultArgsDispatch {

    private val unsupportedMessage = ""

    @JvmStatic
    fun invokeWithDefaults(config: AppConfig, flag: Boolean, continuation: Continuation<Any?>, mask: Int, marker: Any?): Any? {
        if (marker != null) {
            throw UnsupportedOperationException(unsupportedMessage)
        }
        // Bit 0 of mask marks flag as omitted, so false is used in its place. For example, mask 3
        // gives false, while mask 2 keeps the caller's flag.
        val effectiveFlag = if ((mask and 1) != 0) false else flag
        return config.execute(effectiveFlag, continuation)
    }

    // Restores a string constant stored in scrambled form.
    private fun unpackChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5d).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 37
                1 -> 86
                2 -> 2
                3 -> 6
                4 -> 28
                5 -> 27
                else -> 93
            }
            // Each char is XORed with key xor a mask chosen by index % 7. For example, index 8 (8
            // % 7 = 1) uses key xor 86.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
