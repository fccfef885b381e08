/*
 * Picks the charset for console text. On Windows it reads the active code page through Win32Nls
 * and maps 65001 straight to UTF-8. For other pages it asks Charset.forName for names made of a
 * candidate prefix followed by the page number, then logs and returns the first one that resolves.
 * Off Windows, or when no lookup returns, it falls back to the JVM default charset.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Nls

import java.nio.charset.Charset

import org.tinylog.kotlin.Logger

object ConsoleCharset : () -> java.nio.charset.Charset {
    override fun invoke(): java.nio.charset.Charset {
        val debugMode = AppSettings.isDebugMode
        if (Platform.isWindows) {
            // GetACP returns the active code page as a plain number, so it can be appended to a
            // name; prefix p with page 1252 gives the lookup name p1252.
            val acp = Win32Nls.INSTANCE.GetACP()
            if (acp == 65001) return Charsets.UTF_8
            // Each candidate name is combined with the active code page number
            for (candidate in listOf(strings[8], strings[6], strings[7], strings[4], strings[1])) {
                try {
                    // Charset.forName throws when the name is malformed, unknown or not supported
                    // by this JVM; the catch below handles that failed candidate.
                    val charAttempt = Charset.forName("$candidate$acp")
                    // The log line records which charset was chosen and the code page it was built
                    // from.
                    Logger.info("${strings[2]}$charAttempt${ strings[5] }$acp")
                    return charAttempt
                } catch (throwable: Throwable) {
                    if (debugMode == null) break
                }
            }
        }
        // Reached off Windows and whenever no candidate lookup returned a charset.
        return Charset.defaultCharset()
    }

    private val strings = Array(9) { "" }

    // Strings are stored in two packed blocks; each chunk is preceded by its length.
    private fun unpackStrings(): Array<String> {
        val result = Array(9) { "" }
        var count = 0
        var packed = ""
        var length = packed.length
        var chunkLength = 7
        var pos = -1
        var key = 65
        var firstBlock = true
        while (true) {
            pos++
            result[count++] = decodeString(key, toXorChars(packed.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < length) {
                chunkLength = packed[pos].code
                continue
            }
            if (!firstBlock) break
            firstBlock = false
            packed = ""
            length = packed.length
            chunkLength = 8
            pos = -1
            key = 76
        }
        return result
    }

    private fun decodeString(key: Int, array: CharArray): String {
        for (i in array.indices) {
            val xorMask = when (i % 7) {
                0 -> 22
                1 -> 126
                2 -> 88
                3 -> 20
                4 -> 71
                5 -> 21
                else -> 45
            }
            array[i] = (array[i].code xor (key xor xorMask)).toChar()
        }
        return String(array).intern()
    }

    private fun toXorChars(str: String): CharArray {
        val chars = str.toCharArray()
        if (chars.size < 2) chars[0] =
            (chars[0].code.xor(45)).toChar()
        return chars
    }
}
