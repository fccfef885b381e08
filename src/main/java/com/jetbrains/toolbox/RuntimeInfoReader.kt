/*
 * Looks for the first of three candidate files that exists and can be read. It pulls a key and a
 * value out of the file's text with two regular expressions, logs them with the path and returns
 * them as a NamedValue. As a Function0 it is called with no arguments. NamedValue.EMPTY comes back
 * when no candidate gives a result.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

internal object RuntimeInfoReader : Function0<NamedValue> {
    private val strings: Array<String> = Array(12) { "" }

    override operator fun invoke(): NamedValue {
        val version = AppInfo.version()
        // Each candidate pairs a file path with a NamedValue whose key and value are regular
        // expressions, not results.
        val candidates = arrayOf(
                strings[3] to NamedValue(strings[11], strings[8]),
                strings[0] to NamedValue(strings[7], strings[9]),
                strings[6] to NamedValue(strings[1], strings[4]))
        for (pair in candidates) {
            val path = pair.first
            val patterns = pair.second
            val file = File(path)
            if (file.exists()) {
                // A read or pattern failure is ignored, and the search goes on with the next
                // candidate, subject to the version check below.
                try {
                    val content = file.readText()
                    // Group 1 of the first match is taken; with no match, the key falls back to
                    // strings[5] and the value is empty.
                    val key = Regex(patterns.key).find(content)?.groupValues?.getOrNull(1) ?: strings[5]
                    val value = Regex(patterns.value).find(content)?.groupValues?.getOrNull(1) ?: ""
                    Logger.info("${strings[2]}$path${strings[10]}$key $value")
                    return NamedValue(key, value)
                } catch (e: Throwable) {
                }
            }
            // Without a version only the first candidate is tried
            if (version == null) {
                break
            }
        }
        return NamedValue.EMPTY
    }

    // Splits a packed table of length-prefixed entries and decodes each one
    private fun unpack(packed: String, firstLength: Int, key: Int): Array<String> {
        val result = ArrayList<String>()
        var length = firstLength
        var pos = -1
        while (true) {
            pos++
            result.add(decode(key, prepare(packed.substring(pos, pos + length))))
            pos += length
            if (pos >= packed.length) {
                break
            }
            length = packed[pos].code
        }
        return result.toTypedArray()
    }

    // Single-character entries get an extra mask on their only character
    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5e).toChar()
        }
        return chars
    }

    // XORs every character with the key mixed with a position-dependent value
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mix = when (i % 7) {
                0 -> 44
                1 -> 55
                2 -> 127
                3 -> 64
                4 -> 28
                5 -> 5
                else -> 94
            }
            chars[i] = (chars[i].code xor (key xor mix)).toChar()
        }
        return String(chars).intern()
    }
}
