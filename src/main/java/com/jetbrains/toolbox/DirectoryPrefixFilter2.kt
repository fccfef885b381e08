/*
 * Accepts only subdirectories whose names begin with the first entry of a private two-entry string
 * table. decodeStrings builds a table of that size by cutting a source string into length-prefixed
 * chunks and unscrambling each chunk with unpackChars and decode under key 123.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object DirectoryPrefixFilter2 : FilenameFilter {

    /**
     * The prefix test short-circuits, so the file system is queried only for matching names. A
     * null parent makes File resolve name against the working directory.
     */
    override fun accept(file: File?, name: String): Boolean =
        name.startsWith(strings[0]) && File(file, name).isDirectory

    // Unpacks the string table from length-prefixed chunks.
    private val strings: Array<String> = Array(2) { "" }

    private fun decodeStrings(): Array<String> = run {
        val ss = arrayOfNulls<String>(2)
        var i = 0
        val s = ""
        val length = "".length
        // The first chunk is 4 chars long, and after that the char following each chunk gives the
        // next length. For example, pos moves from 0 to 4, s[4] becomes c, and the next chunk
        // starts at 5.
        var c = 4
        var pos = -1
        while (true) {
            pos++
            ss[i++] = decode(123, unpackChars(s.substring(pos, pos + c)))
            pos += c
            if (pos >= length) break
            c = s[pos].code
        }
        @Suppress("UNCHECKED_CAST")
        ss as Array<String>
    }

    // Restores a string constant stored in scrambled form.
    private fun unpackChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x23).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 68
                1 -> 93
                2 -> 7
                3 -> 69
                4 -> 36
                5 -> 112
                else -> 35
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
