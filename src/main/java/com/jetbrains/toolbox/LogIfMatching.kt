/*
 * Runs a regular expression over each line it is given. On a match it first fires the onMatch
 * callback, then logs the line as a warning. invoke only forwards to check, so the class can serve
 * as a (String) -> Unit callback or be called through check directly.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class LogIfMatching(
    private val matcher: Regex,
    private val onMatch: () -> Unit
) : (String) -> Unit {
    override fun invoke(line: String) {
        check(line)
    }

    fun check(s: String) {
        // containsMatchIn looks for the pattern anywhere in the line, so the whole line does not
        // have to match; the pattern err matches the line "an error here".
        if (matcher.containsMatchIn(s)) {
            // onMatch runs before the warning is logged, so if the callback throws, the line is
            // not logged.
            onMatch.invoke()
            // The warning is the prefix from strings[0] followed by the full matching line.
            Logger.warn("${strings[0]}$s")
        }
    }

    companion object {
        private val strings = Array(2) { "" }

        // Strings are stored in one packed block; each chunk is preceded by its length.
        private fun unpackStrings(): Array<String> {
            val result = Array(2) { "" }
            var count = 0
            val packed = ""
            val length = packed.length
            var chunkLength = 45
            var pos = -1
            while (true) {
                pos++
                result[count++] = decodeString(88, toXorChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= length) break
                chunkLength = packed[pos].code
            }
            return result
        }

        private fun decodeString(key: Int, array: CharArray): String {
            for (i in array.indices) {
                val xorMask = when (i % 7) {
                    0 -> 124
                    1 -> 103
                    2 -> 105
                    3 -> 26
                    4 -> 78
                    5 -> 41
                    else -> 78
                }
                array[i] = (array[i].code xor (key xor xorMask)).toChar()
            }
            return String(array).intern()
        }

        private fun toXorChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) chars[0] =
                (chars[0].code.xor(78)).toChar()
            return chars
        }

    }
}
